/*
 * Extends the cluster connection record with a creation time, a login time and the last presence
 * stored for that connection.
 */
package telnolor.server.cluster.strategy;

import telnolor.cluster.strategy.ConnectionRecord;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class ConnectionRecordExt extends ConnectionRecord {

	private long		creationTime;
	private long		loginTime;
	private Element	lastPresence;

	public long getCreationTime() {
		return creationTime;
	}

	public Element getLastPresence() {
		return lastPresence;
	}

	public void setLastPresence(Element lastPresence) {
		this.lastPresence = lastPresence;
	}

	public long getLoginTime() {
		return loginTime;
	}

	/**
	 * Sets the base fields through the superclass and then the two times; the inherited
	 * four-argument form leaves both times untouched.
	 */
	public void setRecordFields(JID node, JID userJid, String sessionId, JID connectionId, long creationTime, long loginTime) {
		super.setRecordFields(node, userJid, sessionId, connectionId);
		this.creationTime = creationTime;
		this.loginTime = loginTime;
	}

	@Override
	public String toString() {
		// Appends the two times to the superclass text.
		return super.toString() + ", creationTime="+creationTime+" loginTime="+loginTime;
	}

}
