// Stand-in for one node of the host server: its session manager and its cluster controller, with
// the other nodes in this JVM. A command sent to a node is delivered at once to its listener.
package telnolor.cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.DefaultClusteringStrategyAbstract;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPSession;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class InJvmNode implements SessionManagerClusteredIfc, ClusterControllerIfc {

	public final JID id;
	public final DefaultClusteringStrategyAbstract<?> strategy;
	public final Map<String, CommandListenerAbstract> listeners = new LinkedHashMap<>();
	public final List<Packet> outQueue = new ArrayList<>();
	public final List<Element> presenceUpdates = new ArrayList<>();
	public final List<Object> events = new ArrayList<>();
	private final Map<JID, XMPPResourceConnection> connections = new ConcurrentHashMap<>();
	private final Map<BareJID, XMPPSession> sessions = new ConcurrentSkipListMap<>();
	private final Map<JID, InJvmNode> connected = new LinkedHashMap<>();
	private int connCount;

	/** Hands the strategy this node, then sets its defaults overlaid with props. */
	public InJvmNode(String name, DefaultClusteringStrategyAbstract<?> strategy, Map<String, Object> props) {
		this.id = JID.jidInstanceNS("sess-man@" + name);
		this.strategy = strategy;
		// As in the host, one session is no user's: the session manager's own.
		sessions.put(id.getBareJID(), new XMPPSession());
		strategy.setSessionManagerHandler(this);
		strategy.setClusterController(this);
		Map<String, Object> all = strategy.getDefaults(new LinkedHashMap<>());
		all.putAll(props);
		strategy.setProperties(all);
	}

	/** A new local connection; authorized and bound when a JID is given (no resource: not bound). */
	public XMPPResourceConnection addConnection(String jid) {
		JID connId = JID.jidInstanceNS("c2s@" + id.getBareJID().getDomain() + "/" + ++connCount);
		XMPPResourceConnection conn = new XMPPResourceConnection(connId);
		connections.put(connId, conn);
		if (jid != null) {
			JID user = JID.jidInstanceNS(jid);
			conn.authorize(user.getBareJID());
			conn.setResource(user.getResource());
			sessions.computeIfAbsent(user.getBareJID(), k -> new XMPPSession()).addResourceConnection(conn);
		}
		return conn;
	}

	/** Joins the two nodes and tells each strategy of the other node. */
	public void connect(InJvmNode other) {
		connected.put(other.id, other);
		other.connected.put(id, this);
		strategy.nodeConnected(other.id);
		other.strategy.nodeConnected(id);
	}

	public void disconnect(InJvmNode other) {
		connected.remove(other.id);
		other.connected.remove(id);
		strategy.nodeDisconnected(other.id);
		other.strategy.nodeDisconnected(id);
	}

	@Override
	public JID getComponentId() {
		return id;
	}

	@Override
	public Map<JID, XMPPResourceConnection> getXMPPResourceConnections() {
		return connections;
	}

	@Override
	public Map<BareJID, XMPPSession> getXMPPSessions() {
		return sessions;
	}

	@Override
	public void fastAddOutPacket(Packet packet) {
		outQueue.add(packet);
	}

	@Override
	public void processPresenceUpdate(XMPPSession session, Element presence) {
		presenceUpdates.add(presence);
	}

	@Override
	public void fireEvent(Object event) {
		events.add(event);
	}

	@Override
	public void setCommandListener(CommandListenerAbstract listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public List<JID> getNodesConnected() {
		return new ArrayList<>(connected.keySet());
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes) {
		deliver(command, data, List.of(packet), fromNode, visitedNodes, toNodes);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes) {
		deliver(command, data, List.of(), fromNode, null, toNodes);
	}

	@Override
	public void sendToNodes(String command, List<Element> packets, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes) {
		deliver(command, null, packets, fromNode, visitedNodes, toNodes);
	}

	@Override
	public void sendToNodes(String command, JID fromNode, JID... toNodes) {
		deliver(command, null, List.of(), fromNode, null, toNodes);
	}

	/** Each connected target gets its own copy of the data and the elements, as off the wire. */
	private void deliver(String command, Map<String, String> data, List<Element> packets, JID fromNode,
			Set<JID> visitedNodes, JID... toNodes) {
		for (JID to : toNodes) {
			InJvmNode node = connected.get(to);
			if (node == null) {
				continue;
			}
			LinkedList<Element> queue = new LinkedList<>();
			packets.forEach(p -> queue.add(p.clone()));
			try {
				node.listeners.get(command).executeCommand(fromNode, visitedNodes,
						data == null ? null : new LinkedHashMap<>(data), queue);
			} catch (ClusterCommandException e) {
				throw new IllegalStateException(command + " failed on " + to, e);
			}
		}
	}
}
