/*
 * Base for cluster command listeners that work on an online-users caching strategy. It registers
 * each listener at cluster priority and keeps the strategy. getConnectionRecord rebuilds a
 * connection record from the string map that a command carries. The key constants name the map
 * entries it reads, so sending and receiving nodes must use the same keys.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.server.Priority;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public abstract class CachingCmdAbstract extends CommandListenerAbstract {

	public static final String CONNECTION_ID = "connId";
	public static final String CREATION_TIME = "creation-t";
	public static final String LOGIN_TIME = "login_t";
	public static final String PRESENCE_TYPE_INITIAL = "initial";
	public static final String PRESENCE_TYPE_KEY = "pres-type";
	public static final String RESOURCE = "resource";
	public static final String SM_ID = "smId";
	public static final String USER_ID = "userId";
	public static final String XMPP_SESSION_ID = "xmppSessId";

	private static final Logger LOG = Logger.getLogger(CachingCmdAbstract.class.getName());

	/**
	 * Subclasses reach both the record factory and the session manager through this strategy via
	 * getStrategy.
	 */
	private final OnlineUsersCachingStrategy strategy;

	public CachingCmdAbstract(String name, OnlineUsersCachingStrategy strat) {
		super(name, Priority.CLUSTER);
		this.strategy = strat;
	}

	public OnlineUsersCachingStrategy getStrategy() {
		return strategy;
	}

	/**
	 * The user JID is built from the bare user id plus the resource entry, and the session id and
	 * connection id are taken as sent. The record comes fresh from the strategy and gets all
	 * fields in one call. Example: creation-t "1700" with no login_t entry gives creationTime 1700
	 * and loginTime 0, because Long.parseLong(null) throws and is caught.
	 */
	protected ConnectionRecordExt getConnectionRecord(final JID node, final Map<String, String> data) {
		long creationTime = 0;
		long loginTime = 0;
		final JID userJid = JID.jidInstanceNS(BareJID.bareJIDInstanceNS(data.get(USER_ID)), data.get(RESOURCE));
		final String xmppSessId = data.get(XMPP_SESSION_ID);
		final JID connId = JID.jidInstanceNS(data.get(CONNECTION_ID));
		final ConnectionRecordExt rec = this.getStrategy().getConnectionRecordInstance();
		// missing or malformed times fall back to 0
		try {
			creationTime = Long.parseLong(data.get(CREATION_TIME));
		} catch (Exception e) {
		}
		try {
			loginTime = Long.parseLong(data.get(LOGIN_TIME));
		} catch (Exception e) {
		}
		rec.setRecordFields(node, userJid, xmppSessId, connId, creationTime, loginTime);
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "ConnectionRecord created: {0}", rec);
		}

		return rec;
	}

}
