// Stand-in for the host server's record of a user's connection on a cluster node.
package telnolor.cluster.strategy;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class ConnectionRecord {

	private JID node;
	private JID userJid;
	private String sessionId;
	private JID connectionId;

	public void setRecordFields(JID node, JID userJid, String sessionId, JID connectionId) {
		this.node = node;
		this.userJid = userJid;
		this.sessionId = sessionId;
		this.connectionId = connectionId;
	}

	public JID getNode() {
		return node;
	}

	public JID getUserJid() {
		return userJid;
	}

	public String getSessionId() {
		return sessionId;
	}

	public JID getConnectionId() {
		return connectionId;
	}

	public Element toElement() {
		Element elem = new Element("rec");
		elem.setAttribute("node", node.toString());
		elem.setAttribute("jid", userJid.toString());
		elem.setAttribute("sess-id", sessionId);
		elem.setAttribute("conn-id", connectionId.toString());
		return elem;
	}

	/** The reverse of toElement. */
	public void fromElement(Element elem) {
		setRecordFields(JID.jidInstanceNS(elem.getAttributeStaticStr("node")),
				JID.jidInstanceNS(elem.getAttributeStaticStr("jid")), elem.getAttributeStaticStr("sess-id"),
				JID.jidInstanceNS(elem.getAttributeStaticStr("conn-id")));
	}

	@Override
	public String toString() {
		return "node=" + node + ", userJid=" + userJid + ", sessionId=" + sessionId + ", connectionId=" + connectionId;
	}
}
