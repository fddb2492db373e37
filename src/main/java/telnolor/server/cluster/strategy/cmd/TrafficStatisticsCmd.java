/*
 * Reports the shared sync traffic counters, and receiving this command does nothing. getStatistics
 * publishes the IN and OUT totals at FINE level under this command's name.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class TrafficStatisticsCmd extends TrafficSyncCmdAbstract {

	public TrafficStatisticsCmd(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
	}

	@Override
	public void getStatistics(StatisticsList list) {
		// The counters are static, so these totals cover every command derived from
		// TrafficSyncCmdAbstract, not only this one.
		list.add(this.getName(), "Cluster sync IN traffic", TrafficSyncCmdAbstract.getSyncInTraffic(), Level.FINE);
		list.add(this.getName(), "Cluster sync OUT traffic", TrafficSyncCmdAbstract.getSyncOutTraffic(), Level.FINE);
	}
}
