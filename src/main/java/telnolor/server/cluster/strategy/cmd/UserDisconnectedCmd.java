package telnolor.server.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

/**
 * Handles another node reporting a logout. It drops the record from the cache and hands the
 * user's last presence, turned unavailable by the sender, to the user's local resources.
 */
public class UserDisconnectedCmd extends TrafficSyncCmdAbstract {

	private static final Logger LOG = Logger.getLogger(UserDisconnectedCmd.class.getName());

	public UserDisconnectedCmd(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	/**
	 * The record is rebuilt from the command's data rather than looked up, and packets holds at
	 * most the user's last presence.
	 */
	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		incSyncInTraffic();
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Called fromNode: {0}, visitedNodes: {1}, data: {2}, packets: {3}",
					new Object[] { fromNode, visitedNodes, data, packets });
		}

		// Missing or malformed time fields give zero here, as SyncAndRecordRulesTest checks.
		ConnectionRecordExt conn = getConnectionRecord(fromNode, data);

		// The cache is updated whether or not a presence follows.
		getStrategy().userDisconnected(conn);
		// No presence comes when the last one was unavailable already.
		if (!packets.isEmpty()) {
			UserPresenceCmd.updatePresence(getStrategy(), conn, fromNode, visitedNodes, data, packets);
		}

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "User disconnected jid: {0}, fromNode: {1}", new Object[] { conn.getUserJid(),
					fromNode });
		}
	}

}
