/*
 * Forwards a presence update from another node to the user's local connections. The record is
 * rebuilt from the command map, the first queued packet is taken as the presence, and the strategy
 * caches it. If the user has a session here, each authorized local resource that has a presence
 * gets a copy. For an initial presence, each such resource also sends its own presence back to the
 * new remote connection. updatePresence is static and takes the strategy as a parameter.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.Packet;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPSession;
import telnolor.xmpp.jid.JID;

public class UserPresenceCmd extends TrafficSyncCmdAbstract {

	private static final Logger LOG = Logger.getLogger(UserPresenceCmd.class.getName());

	protected static void updatePresence(final OnlineUsersCachingStrategy strategy, final ConnectionRecordExt conn,
			final JID fromNode, final Set<JID> visitedNodes, final Map<String, String> data,
			final Queue<Element> packets) {
		final XMPPSession usersession = strategy.getSM().getXMPPSessions().get(conn.getUserJid().getBareJID());
		// Only the first packet is taken and removed from the queue. An empty queue gives null,
		// which is passed on unchanged.
		final Element presence = packets.poll();

		strategy.presenceUpdate(presence, conn);
		if (usersession != null) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "User's {0} XMPPSession found: {1}", new Object[] { conn.getUserJid().getBareJID(),
						usersession });
			}
			List<XMPPResourceConnection> oconns = usersession.getActiveResources();
			for (XMPPResourceConnection ress : oconns) {
				Element elem_c = ress.getPresence();
				// elem_c must be non-null because it is the presence returned for an initial login
				// below. Resources that are unauthorized or have no resource set are skipped.
				if (ress.isAuthorized() && ress.isResourceSet() && (elem_c != null)) {
					try {
						Packet pc_pack = Packet.packetInstance(presence);

						// The copy is addressed to the local resource's connection id.
						pc_pack.setPacketTo(ress.getConnectionId());
						strategy.getSM().fastAddOutPacket(pc_pack);
						// If this is the first connection during user
						// login
						// then broadcast also current presence for the user.
						if ((data != null) && PRESENCE_TYPE_INITIAL.equals(data.get(PRESENCE_TYPE_KEY))) {
							pc_pack = Packet.packetInstance(elem_c);
							pc_pack.setPacketTo(conn.getConnectionId());
							strategy.getSM().fastAddOutPacket(pc_pack);
						}
					} catch (Exception e) {
						LOG.log(Level.WARNING, "Problem with sending presence to: " + ress, e);
					}
				}
			}
			// The session manager processes the presence for the local session only after every
			// copy has been queued.
			strategy.getSM().processPresenceUpdate(usersession, presence);
		} else {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.log(Level.FINEST, "No user session for presence update: {0}, visitedNodes: {1}, data: {2}, packets: "
						+ "{3}", new Object[] { fromNode, visitedNodes, data, packets });
			}
		}

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "User presence jid: {0}, fromNode: {1}", new Object[] { conn.getUserJid(), fromNode });
		}
	}

	public UserPresenceCmd(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		incSyncInTraffic();
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Called fromNode: {0}, visitedNodes: {1}, data: {2}, packets: {3}",
					new Object[] { fromNode, visitedNodes, data, packets });
		}

		ConnectionRecordExt conn = getConnectionRecord(fromNode, data);

		updatePresence(getStrategy(), conn, fromNode, visitedNodes, data, packets);
	}

}
