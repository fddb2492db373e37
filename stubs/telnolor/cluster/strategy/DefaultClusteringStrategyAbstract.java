// Stand-in for the host server's base of clustering strategies: holds the session manager, the
// cluster controller and the strategy's command listeners.
package telnolor.cluster.strategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public abstract class DefaultClusteringStrategyAbstract<E extends ConnectionRecord> {

	private final Map<String, CommandListenerAbstract> commandListeners = new LinkedHashMap<>();
	protected SessionManagerClusteredIfc sm;
	protected ClusterControllerIfc cluster;
	protected String comp = "sess-man";
	protected String prefix = "strategy/";

	public void addCommandListener(CommandListenerAbstract listener) {
		commandListeners.put(listener.getName(), listener);
		if (cluster != null) {
			cluster.setCommandListener(listener);
		}
	}

	public void setSessionManagerHandler(SessionManagerClusteredIfc sm) {
		this.sm = sm;
	}

	public void setClusterController(ClusterControllerIfc cluster) {
		this.cluster = cluster;
		commandListeners.values().forEach(cluster::setCommandListener);
	}

	public List<JID> getNodesConnected() {
		return cluster.getNodesConnected();
	}

	public boolean isSuitableForForward(Packet packet) {
		return packet.getType() != StanzaType.error && packet.getStanzaFrom() != null && packet.getStanzaTo() != null;
	}

	public void fireEvent(Object event) {
		sm.fireEvent(event);
	}

	public void getStatistics(StatisticsList list) {
		commandListeners.values().forEach(listener -> listener.getStatistics(list));
	}

	public void everyMinute() {
	}

	public void setProperties(Map<String, Object> props) {
	}

	public Map<String, Object> getDefaults(Map<String, Object> params) {
		return new LinkedHashMap<>();
	}

	public abstract void handleLocalPacket(Packet packet, XMPPResourceConnection conn);

	public abstract void handleLocalUserLogout(BareJID userId, XMPPResourceConnection conn);

	public abstract void handleLocalResourceBind(XMPPResourceConnection conn);

	public abstract void handleLocalUserChangedConnId(BareJID userId, XMPPResourceConnection conn, JID oldConnId,
			JID newConnId);

	public abstract void nodeConnected(JID node);

	public abstract void nodeDisconnected(JID node);

	public abstract void presenceUpdate(Element presence, E rec);

	public abstract void userDisconnected(E rec);

	@SuppressWarnings("unchecked")
	public abstract void usersConnected(E... rec);

	public abstract void userChangedConnId(BareJID userId, JID oldConnId, JID newConnId);

	public abstract JID[] getConnectionIdsForJid(BareJID jid);

	public abstract E getConnectionRecord(JID connId);

	public abstract E getConnectionRecordInstance();

	public abstract Set<E> getConnectionRecords(BareJID bareJID);

	public abstract String getInfo();

	public abstract Object getInternalCacheData();

	public abstract Object getCacheContener();

	public abstract List<JID> getNodesForPacketForward(JID fromNode, Set<JID> visitedNodes, Packet packet);

	public abstract List<JID> getNodesForUserConnect(JID connectionId);

	public abstract List<JID> getNodesForUserDisconnect(JID connectionId);

	public abstract boolean hasCompleteJidsInfo();
}
