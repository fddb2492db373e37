// Stand-in for the host server's part: starts two nodes in this JVM, a strategy on each, and goes
// through what the host asks of the strategy, printing what each step changed.
package telnolor.cluster;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import telnolor.server.Packet;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPSession;
import telnolor.xmpp.jid.JID;

public class TwoNodeExample {

	private static final InJvmNode[] nodes = new InJvmNode[2];
	private static final int[] printed = new int[2];

	public static void main(String[] args) throws Exception {
		String[] jids = args.length > 0 ? args : new String[] { "alice@example.com/phone", "bob@example.com/laptop" };
		Map<String, Object> props = Map.of(OnlineUsersCachingStrategy.ONLINE_PRESENCE_CACHE_PROP_KEY, "true");
		nodes[0] = new InJvmNode("node-a", new OnlineUsersCachingStrategy(), props);
		nodes[1] = new InJvmNode("node-b", new OnlineUsersCachingStrategy(), props);
		nodes[0].connect(nodes[1]);
		print("Nodes connected, caches synced");

		XMPPResourceConnection[] conns = new XMPPResourceConnection[jids.length];
		for (int i = 0; i < jids.length; i++) {
			conns[i] = nodes[i % 2].addConnection(jids[i]);
			nodes[i % 2].strategy.handleLocalResourceBind(conns[i]);
			print("Bound " + jids[i] + " on " + nodes[i % 2].id);
		}

		Element presence = new Element("presence");
		presence.setAttribute("from", jids[0]);
		conns[0].setPresence(presence);
		nodes[0].strategy.handleLocalPacket(Packet.packetInstance(presence), conns[0]);
		print("Presence from " + jids[0]);
		System.out.println(nodes[1].id + " caches as last presence of " + jids[0] + ": " + ((OnlineUsersCachingStrategy)
				nodes[1].strategy).getConnectionRecord(JID.jidInstanceNS(jids[0])).getLastPresence() + "\n");

		if (jids.length > 1) {
			Element message = new Element("message");
			message.setAttribute("from", jids[0]);
			message.setAttribute("to", JID.jidInstanceNS(jids[1]).getBareJID().toString());
			List<JID> chosen = nodes[0].strategy.getNodesForPacketForward(nodes[0].id, null, Packet.packetInstance(message));
			System.out.println("== Nodes chosen for " + message + ": " + chosen + "\n");
		}

		JID oldId = conns[0].getConnectionId();
		JID newId = JID.jidInstanceNS(oldId + "-moved");
		conns[0].setConnectionId(newId);
		nodes[0].getXMPPResourceConnections().put(newId, nodes[0].getXMPPResourceConnections().remove(oldId));
		nodes[0].strategy.handleLocalUserChangedConnId(conns[0].getBareJID(), conns[0], oldId, newId);
		print("Connection id of " + jids[0] + " changed to " + newId);

		nodes[0].strategy.handleLocalUserLogout(conns[0].getBareJID(), conns[0]);
		nodes[0].getXMPPResourceConnections().remove(newId);
		XMPPSession session = nodes[0].getXMPPSessions().get(conns[0].getBareJID());
		session.removeResourceConnection(conns[0]);
		if (session.getActiveResources().isEmpty()) {
			nodes[0].getXMPPSessions().remove(conns[0].getBareJID());
		}
		print("Logout of " + jids[0]);

		for (InJvmNode node : nodes) {
			node.strategy.everyMinute();
			StatisticsList stats = new StatisticsList(Level.ALL);
			node.strategy.getStatistics(stats);
			System.out.println("== Statistics of " + node.id + " after a minute:\n" + stats);
		}

		nodes[0].disconnect(nodes[1]);
		print(nodes[1].id + " left");
	}

	@SuppressWarnings("unchecked")
	private static void print(String step) {
		System.out.println("== " + step);
		for (int i = 0; i < nodes.length; i++) {
			InJvmNode node = nodes[i];
			StringBuilder cache = new StringBuilder();
			((Map<?, Map<?, ?>>) node.strategy.getInternalCacheData()).forEach((jid, conns) -> cache.append(' ')
					.append(jid).append(conns.keySet()));
			System.out.println(node.id + " caches JIDs[connections]:" + cache + ", complete: "
					+ node.strategy.hasCompleteJidsInfo());
			for (; printed[i] < node.outQueue.size(); printed[i]++) {
				System.out.println(node.id + " out queue: " + node.outQueue.get(printed[i]));
			}
		}
		System.out.println();
	}
}
