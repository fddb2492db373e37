/*
 * Checks ClusteringMetadata's bookkeeping directly, with no nodes involved. It builds records by
 * hand, feeds them in through usersConnected and asserts the connection count, the map size and
 * the per-user lookups. It covers a duplicate add, a repeated disconnect, and removing every
 * record of one node while another node still holds the same user.
 */
package telnolor.server.cluster.strategy;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class ClusteringMetadataTest {

	private final ClusteringMetadata cache = new ClusteringMetadata();

	/**
	 * Only node, full user JID and connection id vary between records; the session id is fixed and
	 * the two trailing numeric fields are zero, since no test here reads them.
	 */
	private static ConnectionRecordExt rec(String node, String user, String connId) {
		ConnectionRecordExt rec = new ConnectionRecordExt();
		rec.setRecordFields(JID.jidInstanceNS(node), JID.jidInstanceNS(user), "s", JID.jidInstanceNS(connId), 0, 0);
		return rec;
	}

	@Test
	public void reAddedIdAndRepeatedDisconnectLeaveTheCountsRight() {
		ConnectionRecordExt rec = rec("n1", "u@x/r", "c2s@n1/1");
		// The same record is passed twice, and the count of 1 shows that re-adding a connection id
		// does not make a second entry.
		cache.usersConnected(rec, rec);
		assertEquals(1, cache.connectionsSize());
		cache.userDisconnected(rec);
		// The second disconnect finds nothing left to remove, so the connection count stays at 0
		// instead of going below it.
		cache.userDisconnected(rec);
		assertEquals(0, cache.connectionsSize());
		// Yet one entry stays in the map after the user's last connection is gone.
		assertEquals(1, cache.mapSize());
	}

	@Test
	public void nodesAreDistinctAndRemovingANodeKeepsTheOthers() {
		cache.usersConnected(rec("n1", "u@x/a", "c2s@n1/1"), rec("n1", "u@x/b", "c2s@n1/2"), rec("n2", "u@x/c", "c2s@n2/1"));
		// n1 holds two of the three connections but appears once, and the list is compared in
		// order.
		assertEquals(List.of(JID.jidInstanceNS("n1"), JID.jidInstanceNS("n2")), cache.getNodesForJid(JID.jidInstanceNS("u@x")));

		cache.removeAllForNode(JID.jidInstanceNS("n1"));
		// Removing n1 takes both of its connections, so only n2's id remains and the count falls
		// from 3 to 1.
		assertArrayEquals(new JID[] { JID.jidInstanceNS("c2s@n2/1") }, cache.getConnectionIdsForJid(BareJID.bareJIDInstanceNS("u@x")));
		assertEquals(1, cache.connectionsSize());
	}
}
