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
 * Handles the answer to a sync request: caches a record for each element sent, then marks the
 * cache as in sync again.
 */
public class RespondSyncOnlineCmd extends TrafficSyncCmdAbstract {

	private static final Logger LOG = Logger.getLogger(RespondSyncOnlineCmd.class.getName());

	public RespondSyncOnlineCmd(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	/**
	 * Runs once per sync answer; packets holds one record element per connection, and an empty
	 * queue still completes the sync.
	 */
	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		// Counted first, so an answer whose elements fail to parse still shows in the IN traffic
		// statistic.
		incSyncInTraffic();
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Called fromNode: {0}, visitedNodes: {1}, data: {2}, packets: {3}",
					new Object[] { fromNode, visitedNodes, data, packets });
		}

		// Sized from the queue, and each element fills exactly one slot.
		ConnectionRecordExt[] recs = new ConnectionRecordExt[packets.size()];
		int i = 0;

		for (Element elem : packets) {
			recs[i] = getStrategy().getConnectionRecordInstance();
			recs[i++].fromElement(elem);
		}
		// All records are stored in one call before the cache is marked in sync, so it is never
		// marked in sync while the answer is still unstored.
		getStrategy().usersConnected(recs);
		// The pair of requestSync's setSync(false): an empty answer also completes the sync.
		getStrategy().getCacheContener().setSync(true);
	}

}
