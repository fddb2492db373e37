/*
 * Handles another node's notice that a user connected. The remote connection is first recorded in
 * the strategy, and then this node checks for a clash with a local session. If a local connection
 * already holds the same full JID, it is sent a close command carrying a stream conflict error. If
 * the user has no local session, a UserConnectedEvent is fired instead.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.Command;
import telnolor.server.Packet;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.server.xmppsession.UserConnectedEvent;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPSession;
import telnolor.xmpp.jid.JID;

public class UserConnectedCmd extends TrafficSyncCmdAbstract {

	private static final Logger LOG = Logger.getLogger(UserConnectedCmd.class.getName());

	public UserConnectedCmd(String name, OnlineUsersCachingStrategy strat) {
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

		// fromNode becomes the record's node, so the record points at the node that sent the
		// command.
		ConnectionRecordExt conn = getConnectionRecord(fromNode, data);

		// The strategy is updated before the clash check, so the remote record stays cached even
		// if closing the local connection fails.
		getStrategy().usersConnected(conn);
		final XMPPSession usersession = getStrategy().getSM().getXMPPSessions().get(
				conn.getUserJid().getBareJID());

		if (usersession != null) {
			final XMPPResourceConnection xRes = usersession
					.getResourceForResource(conn.getUserJid().getResource());

			// A match means the same resource is logged in on two nodes, and the local connection
			// is the one closed.
			if (xRes != null) {
				if (LOG.isLoggable(Level.FINEST)) {
					LOG.log(Level.FINEST, "Duplicate resource connection, logingout the older connection: {0}", conn);
				}
				try {
					Packet close = Command.CLOSE.getPacket(getStrategy().getSM().getComponentId(), xRes
							.getConnectionId(), StanzaType.set, xRes.nextStanzaId());
					// The conflict child uses the XMPP streams namespace, so the client gets a
					// standard conflict stream error.
					Element conflict = new Element("conflict");

					conflict.setXMLNS("urn:ietf:params:xml:ns:xmpp-streams");
					close.getElement().getChild("command").addChild(conflict);
					getStrategy().getSM().fastAddOutPacket(close);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
//TODO: Add support for that method when authenticated session is not initialized
			getStrategy().fireEvent(new UserConnectedEvent(conn.getUserJid()));
		}

		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "User connected jid: {0}, fromNode: {1}", new Object[] { conn.getUserJid(),
					fromNode });
		}
	}
}
