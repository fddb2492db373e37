/*
 * Drives two OnlineUsersCachingStrategy instances, each attached to its own InJvmNode, through the
 * calls a session manager makes: node join and leave, resource bind, presence, logout, connection
 * id change, packet routing and statistics. A command one strategy sends is run at once by the
 * other node's listener. So a test can act on node a and, right after the call, check b's cache,
 * out queue, presence updates and events. The sync traffic counters are read through static
 * getters, so tests compare against a value taken just before the action, never against zero.
 */
package telnolor.server.cluster.strategy;

import static org.junit.Assert.*;
import static telnolor.server.cluster.strategy.OnlineUsersCachingStrategy.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.junit.Test;

import telnolor.cluster.InJvmNode;
import telnolor.server.Packet;
import telnolor.server.cluster.strategy.cmd.TrafficSyncCmdAbstract;
import telnolor.server.xmppsession.UserConnectedEvent;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

/**
 * The strategy at work on two nodes of the host's stand-in, each running its own strategy.
 */
public class OnlineUsersCachingStrategyTest {

	private static final BareJID USER = BareJID.bareJIDInstanceNS("u@x");

	private final OnlineUsersCachingStrategy sa = new OnlineUsersCachingStrategy();
	private final OnlineUsersCachingStrategy sb = new OnlineUsersCachingStrategy();
	/**
	 * The nodes start apart with caching on; most tests join them with connect, which starts the
	 * sync between the two strategies.
	 */
	private final InJvmNode a = new InJvmNode("node-a", sa, Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "true"));
	private final InJvmNode b = new InJvmNode("node-b", sb, Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "true"));

	/**
	 * A null to or type leaves that attribute out, which gives the broadcasts and plain available
	 * presences these tests need.
	 */
	private static Element stanza(String name, String from, String to, String type) {
		Element elem = new Element(name);
		elem.setAttribute("from", from);
		if (to != null) {
			elem.setAttribute("to", to);
		}
		if (type != null) {
			elem.setAttribute("type", type);
		}
		return elem;
	}

	private static Packet packet(String name, String from, String to, String type) throws Exception {
		return Packet.packetInstance(stanza(name, from, to, type));
	}

	/**
	 * Has the strategy fill a fresh list at the most detailed level. Descriptions starting with
	 * Cluster are looked up under the statistics command's name, and all others under sess-man
	 * with the strategy/ prefix.
	 */
	private static Object stat(OnlineUsersCachingStrategy strategy, String description) {
		StatisticsList list = new StatisticsList(Level.ALL);
		strategy.getStatistics(list);
		return description.startsWith("Cluster") ? list.getValue(STRATEGY_STATS_CMD, description)
				: list.getValue("sess-man", "strategy/" + description);
	}

	@Test
	public void startRegistersEveryCommandAndReadsThePresenceCacheProperty() throws Exception {
		// These are the seven command names registered on node a when it was built; adding or
		// dropping a command means changing this set.
		assertEquals(Set.of(REQUEST_SYNCONLINE_CMD, RESPOND_SYNCONLINE_CMD, USER_CONNECTED_CMD, USER_DISCONNECTED_CMD,
				USER_PRESENCE_CMD, USER_CONN_ID_CHANGED_CMD, STRATEGY_STATS_CMD), a.listeners.keySet());
		assertEquals("acs-online-cache strategy", sa.toString());
		assertNotNull(licenceChecker);

		a.connect(b);
		// A broadcast from a user cached nowhere goes to every node only while caching is on.
		Packet broadcast = packet("presence", "w@x/r", null, null);
		assertEquals(List.of(b.id), sa.getNodesForPacketForward(a.id, null, broadcast));
		// With an empty map the broadcast still goes to b, so a missing key does not switch
		// caching off. Then yes is read as off, and TRUE as on again.
		sa.setProperties(Map.of());
		assertEquals(List.of(b.id), sa.getNodesForPacketForward(a.id, null, broadcast));
		sa.setProperties(Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "yes"));
		assertNull(sa.getNodesForPacketForward(a.id, null, broadcast));
		sa.setProperties(Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "TRUE"));
		assertEquals(List.of(b.id), sa.getNodesForPacketForward(a.id, null, broadcast));
	}

	@Test
	public void resourceBindIsCachedOnTheOtherNodeAndClosesItsDuplicate() throws Exception {
		a.connect(b);
		// b already holds a local connection for the same full JID before a binds it.
		XMPPResourceConnection duplicate = b.addConnection("u@x/r");
		XMPPResourceConnection conn = a.addConnection("u@x/r");
		sa.handleLocalResourceBind(conn);

		JID full = JID.jidInstanceNS("u@x/r");
		// b's cache now names a's connection id and node a for u@x/r, and the bare JID's record
		// set holds just that one record.
		assertTrue(sb.containsJid(USER));
		assertArrayEquals(new JID[] { conn.getConnectionId() }, sb.getConnectionIdsForJid(USER));
		assertEquals(a.id, sb.getConnectionRecord(full).getNode());
		assertEquals(Set.of(sb.getConnectionRecord(full)), sb.getConnectionRecords(USER));
		// b answers the clash with a close command addressed to its own older connection, carrying
		// the XMPP streams conflict namespace.
		Packet close = b.outQueue.get(0);
		assertEquals(duplicate.getConnectionId(), close.getStanzaTo());
		assertEquals("urn:ietf:params:xml:ns:xmpp-streams",
				close.getElement().getChild("command").getChild("conflict").getAttributeStaticStr("xmlns"));
		// Replacing a duplicate fires no user-connected event on b, but binding a user new to b
		// does; it lands at index 0 because events was empty.
		assertTrue(b.events.isEmpty());

		sa.handleLocalResourceBind(a.addConnection("v@x/r"));
		assertEquals(JID.jidInstanceNS("v@x/r"), ((UserConnectedEvent) b.events.get(0)).getJid());
	}

	@Test
	public void presenceReachesTheUsersResourcesOnTheOtherNode() throws Exception {
		a.connect(b);
		// Only r1 goes through the strategy, so b caches it; r2 and r3 are added on b as local
		// connections only.
		XMPPResourceConnection conn = a.addConnection("u@x/r1");
		sa.handleLocalResourceBind(conn);
		XMPPResourceConnection other = b.addConnection("u@x/r2");
		other.setPresence(stanza("presence", "u@x/r2", null, null));
		b.addConnection("u@x/r3"); // no presence of its own: not told

		Element presence = stanza("presence", "u@x/r1", null, null);
		sa.handleLocalPacket(Packet.packetInstance(presence), conn);
		// The initial presence goes to r2, and r2's own presence goes back to r1.
		assertEquals(2, b.outQueue.size());
		assertEquals(other.getConnectionId(), b.outQueue.get(0).getPacketTo());
		assertEquals(presence.toString(), b.outQueue.get(0).getElement().toString());
		assertEquals(conn.getConnectionId(), b.outQueue.get(1).getPacketTo());
		assertEquals(other.getPresence().toString(), b.outQueue.get(1).getElement().toString());
		// b hands the presence to its session manager's presence update once and stores it as the
		// last presence on r1's cached record.
		assertEquals(1, b.presenceUpdates.size());
		assertEquals(presence.toString(), sb.getConnectionRecord(JID.jidInstanceNS("u@x/r1")).getLastPresence().toString());

		// Sending the same presence again adds exactly one packet to b's queue.
		sa.handleLocalPacket(Packet.packetInstance(presence), conn);
		assertEquals(3, b.outQueue.size()); // an update gets no presence back
	}

	@Test
	public void subscriptionPresenceIsNotSent() throws Exception {
		a.connect(b);
		// The in-traffic counter is read first. If it is unchanged after a presence of type
		// subscribed, no command reached b.
		long in = TrafficSyncCmdAbstract.getSyncInTraffic();
		sa.handleLocalPacket(packet("presence", "u@x/r", null, "subscribed"), a.addConnection("u@x/r"));
		assertEquals(in, TrafficSyncCmdAbstract.getSyncInTraffic());
	}

	@Test
	public void logoutRemovesTheRecordAndTellsLocalResourcesItIsUnavailable() throws Exception {
		a.connect(b);
		XMPPResourceConnection conn = a.addConnection("u@x/r1");
		sa.handleLocalResourceBind(conn);
		// The presence is set after the bind, so the logout has an available presence to send on.
		conn.setPresence(stanza("presence", "u@x/r1", null, null));
		XMPPResourceConnection other = b.addConnection("u@x/r2");
		other.setPresence(stanza("presence", "u@x/r2", null, null));

		sa.handleLocalUserLogout(USER, conn);
		assertNull(sb.getConnectionRecord(JID.jidInstanceNS("u@x/r1")));
		assertEquals(1, b.outQueue.size());
		assertEquals(other.getConnectionId(), b.outQueue.get(0).getPacketTo());
		assertEquals(StanzaType.unavailable, b.outQueue.get(0).getType());
		// b sends one unavailable presence, to r2. The connection's own stored presence still has
		// no type, so the unavailable form was made on a copy.
		assertNull(conn.getPresence().getAttributeStaticStr("type"));

		// A last presence that is unavailable already is not sent again.
		XMPPResourceConnection gone = a.addConnection("u@x/r3");
		sa.handleLocalResourceBind(gone);
		gone.setPresence(stanza("presence", "u@x/r3", null, "unavailable"));
		sa.handleLocalUserLogout(USER, gone);
		// With r1 and r3 both gone, b answers null for u@x rather than an empty array.
		assertNull(sb.getConnectionIdsForJid(USER));
		assertEquals(1, b.outQueue.size());
	}

	@Test
	public void connectionIdChangeMovesTheRecordAndCountsAsInTraffic() throws Exception {
		a.connect(b);
		XMPPResourceConnection conn = a.addConnection("u@x/r");
		sa.handleLocalResourceBind(conn);
		JID oldId = conn.getConnectionId();
		JID newId = JID.jidInstanceNS("c2s@node-a/moved");
		// The connection already carries the new id when the strategy is called, and the old id is
		// passed alongside it.
		conn.setConnectionId(newId);
		long in = TrafficSyncCmdAbstract.getSyncInTraffic();

		sa.handleLocalUserChangedConnId(USER, conn, oldId, newId);
		assertArrayEquals(new JID[] { newId }, sb.getConnectionIdsForJid(USER));
		assertEquals(newId, sb.getConnectionRecord(JID.jidInstanceNS("u@x/r")).getConnectionId());
		// The change reaches b as exactly one command, so the in-traffic counter rises by one.
		assertEquals(in + 1, TrafficSyncCmdAbstract.getSyncInTraffic());
	}

	@Test
	public void joiningNodeIsSyncedWithTheOtherNodesConnections() throws Exception {
		XMPPResourceConnection conn = b.addConnection("u@x/r");
		// a is not complete before it meets b, even though b already has a connection.
		assertFalse(sa.hasCompleteJidsInfo());

		a.connect(b);
		// connect tells each strategy about the other node; b answers a's request at once with its
		// bound connection, and that answer marks a's cache as in sync.
		assertTrue(sa.hasCompleteJidsInfo());
		assertArrayEquals(new JID[] { conn.getConnectionId() }, sa.getConnectionIdsForJid(USER));
		assertEquals(b.id, sa.getConnectionRecord(JID.jidInstanceNS("u@x/r")).getNode());
		// A had no connections: its empty answer completes B's sync too.
		assertTrue(sb.hasCompleteJidsInfo());
	}

	@Test
	public void leavingNodeTakesItsConnectionsOutOfTheCache() {
		a.connect(b);
		sb.handleLocalResourceBind(b.addConnection("u@x/r"));
		// The record reached a's cache through a command after the connect; a's disconnect from b
		// must clear it again.
		a.disconnect(b);
		assertNull(sa.getConnectionIdsForJid(USER));
	}

	@Test
	public void packetsGoToTheNodesOfTheirUser() throws Exception {
		a.connect(b);
		sb.handleLocalResourceBind(b.addConnection("u@x/r"));
		// Caching is off from here on, so the presence broadcast below reaches b because u@x is
		// cached there, not through the every-node rule.
		sa.setProperties(Map.of(ONLINE_PRESENCE_CACHE_PROP_KEY, "false"));

		assertEquals(List.of(b.id), sa.getNodesForPacketForward(a.id, null, packet("message", "w@x/r", "u@x", null)));
		// When b is already in the visited set no node is left and the answer is null; an
		// error-type message is not forwarded at all.
		assertNull(sa.getNodesForPacketForward(a.id, Set.of(b.id), packet("message", "w@x/r", "u@x", null)));
		assertNull(sa.getNodesForPacketForward(a.id, null, packet("message", "w@x/r", "u@x", "error")));
		assertEquals(List.of(b.id), sa.getNodesForPacketForward(a.id, null, packet("presence", "u@x/r", null, null)));
		// Connect and disconnect notices for w@x, cached nowhere, still go to the other node, here
		// just b.
		assertEquals(List.of(b.id), sa.getNodesForUserConnect(JID.jidInstanceNS("w@x/r")));
		assertEquals(List.of(b.id), sa.getNodesForUserDisconnect(JID.jidInstanceNS("w@x/r")));
	}

	@Test
	public void statisticsReportTheCacheTheDailyMaximaAndTheTraffic() {
		// b's two connections exist before connect, so a's sync caches them. a's own connection is
		// added but never bound through the strategy, so it stays local.
		b.addConnection("u@x/r1");
		b.addConnection("u@x/r2");
		a.connect(b);
		a.addConnection("v@x/r");
		// Before the first everyMinute call the weekly maximum reads -1.
		assertEquals(-1, stat(sa, "Max users connections within last week (whole cluster)"));

		sa.everyMinute();
		assertEquals(1L, stat(sa, "Cached JIDs"));
		assertEquals(2L, stat(sa, "Cached connections"));
		// 3 is b's two cached connections plus a's one local connection, reported as a list
		// holding one day's value.
		assertEquals("[3]", stat(sa, "Max daily users connections count last month (whole cluster)").toString());
		assertEquals(3, stat(sa, "Max users connections within last week (whole cluster)"));
		// One cached user and one local one: the session manager's own session is left out.
		assertEquals(2, stat(sa, "Max users sessions within last week, whole cluster"));
		assertEquals(TrafficSyncCmdAbstract.getSyncInTraffic(), stat(sa, "Cluster sync IN traffic"));
		assertEquals(TrafficSyncCmdAbstract.getSyncOutTraffic(), stat(sa, "Cluster sync OUT traffic"));
		// The strategy adds no installation-id entry under its prefix, so the lookup gives null.
		assertNull(stat(sa, "installation-id"));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void cacheViewsAnswerFromTheCacheTheCommandsFill() {
		a.connect(b);
		sb.handleLocalResourceBind(b.addConnection("u@x/r"));
		// After one bind on b, both of a's views show the user: the cache container cast to
		// ClusteringMetadata, and the internal data map keyed by bare JID.
		assertTrue(((ClusteringMetadata) sa.getCacheContener()).containsJid(USER));
		assertTrue(((Map<?, ?>) sa.getInternalCacheData()).containsKey(USER));
	}
}
