/*
 * Checks two rules on their own, outside the full sync flow. One is how a record is built from a
 * command's data map when times are missing or unparsable. The other is which local connections a
 * sync answer carries, and how it splits them into batches.
 */
package telnolor.server.cluster.strategy.cmd;

import static org.junit.Assert.*;
import static telnolor.server.cluster.strategy.cmd.CachingCmdAbstract.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.junit.Test;

import telnolor.cluster.InJvmNode;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.server.Priority;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public class SyncAndRecordRulesTest {

	@Test
	public void missingOrMalformedTimesGiveZero() {
		UserConnectedCmd cmd = new UserConnectedCmd(OnlineUsersCachingStrategy.USER_CONNECTED_CMD,
				new OnlineUsersCachingStrategy());
		// CREATION_TIME holds text that is not a number, and no login time is given.
		ConnectionRecordExt rec = cmd.getConnectionRecord(JID.jidInstanceNS("sess-man@n"),
				Map.of(USER_ID, "u@x", RESOURCE, "r", CONNECTION_ID, "c2s@n/1", CREATION_TIME, "soon"));
		// User id and resource are joined into the full JID.
		assertEquals(JID.jidInstanceNS("u@x/r"), rec.getUserJid());
		assertEquals(0, rec.getCreationTime());
		// Both times read as 0 instead of failing the command.
		assertEquals(0, rec.getLoginTime());
	}

	@Test
	public void syncAnswerLeavesOutUnboundConnectionsAndSplitsAt1001() {
		InJvmNode a = new InJvmNode("node-a", new OnlineUsersCachingStrategy(), Map.of());
		InJvmNode b = new InJvmNode("node-b", new OnlineUsersCachingStrategy(), Map.of());
		List<Integer> batches = new ArrayList<>();
		// a's answer listener is replaced by one that only records each batch's size, so a's cache
		// is never filled.
		a.listeners.put(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD,
				new CommandListenerAbstract(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, Priority.CLUSTER) {
					@Override
					public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
							Queue<Element> packets) {
						batches.add(packets.size());
					}
				});
		b.addConnection(null); // not authorized
		b.addConnection("u@x"); // no resource
		// A bound connection whose id is null is left out as well, so only the 1002 connections
		// from the loop are sent.
		b.addConnection("u@x/r").setConnectionId(null);
		for (int i = 0; i < 1002; i++) {
			b.addConnection("u@x/" + i);
		}

		a.connect(b);
		// The 1002 records arrive as two commands, 1001 first and then 1.
		assertEquals(List.of(1001, 1), batches);
	}
}
