/*
 * Answers a node's sync request by sending back the connections that this session manager holds
 * locally. Each local connection with a resource set becomes a connection record element. The
 * elements go only to the requesting node, in batches, under RESPOND_SYNCONLINE_CMD. Each request
 * bumps the shared IN counter once, and each batch sent bumps the OUT counter.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.cluster.strategy.ConnectionRecordExt;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.JID;

public class RequestSyncOnlineCmd extends TrafficSyncCmdAbstract {

	private static final Logger LOG = Logger.getLogger(RequestSyncOnlineCmd.class.getName());

	public RequestSyncOnlineCmd(String name, OnlineUsersCachingStrategy strat) {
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

		LinkedList<Element> lst = new LinkedList<>();

		// A connection that throws NotAuthorizedException or NoConnectionIdException is dropped
		// alone, and the loop goes on with the others.
		for (XMPPResourceConnection conn : getStrategy().getSM().getXMPPResourceConnections().values()) {
			try {
				if (conn.isResourceSet()) {
					ConnectionRecordExt rec = getStrategy().getConnectionRecordInstance();
					rec.setRecordFields(getStrategy().getSM().getComponentId(), conn.getJID(), conn.getSessionId(),
							conn.getConnectionId());
					lst.add(rec.toElement());
					// The size is checked after the add, so a batch is sent once it holds 1001
					// elements and a new list starts. For example, 2500 eligible connections go
					// out as 1001, 1001 and 498.
					if (lst.size() > 1000) {
						// TODO: maybe some waiting mechanism should be added
						// here
						// to prevent flooding other node...
						incSyncOutTraffic();
						getStrategy().getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, lst,
								getStrategy().getSM().getComponentId(), null, fromNode);
						lst = new LinkedList<>();
					}
				}
			} catch (NotAuthorizedException | NoConnectionIdException ex) {
				// ignore it
			}
		}
		// When no elements remain, a reply without packets is still sent, so the requester always
		// gets a final response. This also happens right after a full batch. The OUT counter is
		// not bumped for this empty reply.
		if (lst.size() > 0) {
			incSyncOutTraffic();
			getStrategy().getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD, lst,
					getStrategy().getSM().getComponentId(), null, fromNode);
		} else {
			getStrategy().getCluster().sendToNodes(OnlineUsersCachingStrategy.RESPOND_SYNCONLINE_CMD,
					getStrategy().getSM().getComponentId(), fromNode);
		}
	}

}
