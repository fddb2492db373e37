/*
 * Applies another node's report that a user's connection id changed. It passes the user's bare
 * JID, the old connection id and the new connection id to the strategy.
 */
package telnolor.server.cluster.strategy.cmd;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class UserConnIdChangedCmd extends TrafficSyncCmdAbstract {

	public UserConnIdChangedCmd(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		incSyncInTraffic();
		// The old and new connection ids come under "connId_old" and "connId_new".
		BareJID userId = BareJID.bareJIDInstanceNS(data.get(CachingCmdAbstract.USER_ID));
		JID oldConnId = JID.jidInstanceNS(data.get("connId_old"));
		JID newConnId = JID.jidInstanceNS(data.get("connId_new"));
		// This command only parses and forwards; the cached record is changed by the strategy.
		getStrategy().userChangedConnId(userId, oldConnId, newConnId);
	}

}
