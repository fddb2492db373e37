// Stand-in for the host server's handler of one cluster command name.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.server.Priority;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public abstract class CommandListenerAbstract {

	private final String name;
	private final Priority priority;

	public CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public abstract void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
			Queue<Element> packets) throws ClusterCommandException;

	public void getStatistics(StatisticsList list) {
	}
}
