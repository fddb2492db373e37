/*
 * Runs a cluster strategy in which each node keeps a cache of users connected across the cluster,
 * so packets can be routed straight to the nodes holding a recipient. Local session events
 * (resource bind, logout, connection-id change, presence) become cluster commands sent to the
 * connected nodes, and a handler for each command name is registered with this strategy in the
 * constructor. The cache changes through usersConnected, userDisconnected, userChangedConnId,
 * presenceUpdate and nodeDisconnected, plus the sync flag that requestSync clears when a node
 * joins. Routing answers come from the cache, and a per-minute task records cluster-wide peaks of
 * connections and sessions for the statistics.
 */
package telnolor.server.cluster.strategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.SessionManagerClusteredIfc;
import telnolor.cluster.strategy.DefaultClusteringStrategyAbstract;
import telnolor.licence.LicenceChecker;
import telnolor.licence.LicencedComponent;
import telnolor.licence.callbacks.LicenceCheckerUpdateCallbackImplACS;
import telnolor.server.Packet;
import telnolor.server.cluster.strategy.cmd.RequestSyncOnlineCmd;
import telnolor.server.cluster.strategy.cmd.RespondSyncOnlineCmd;
import telnolor.server.cluster.strategy.cmd.TrafficStatisticsCmd;
import telnolor.server.cluster.strategy.cmd.UserConnIdChangedCmd;
import telnolor.server.cluster.strategy.cmd.UserConnectedCmd;
import telnolor.server.cluster.strategy.cmd.UserDisconnectedCmd;
import telnolor.server.cluster.strategy.cmd.UserPresenceCmd;
import telnolor.stats.MaxDailyCounterQueue;
import telnolor.stats.StatisticsList;
import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.NoConnectionIdException;
import telnolor.xmpp.NotAuthorizedException;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

//~--- classes ----------------------------------------------------------------

public class OnlineUsersCachingStrategy
				extends DefaultClusteringStrategyAbstract<ConnectionRecordExt>
				implements LicencedComponent {

	/**
	 * Read in setProperties; a string value of true turns presence caching on.
	 */
	public static final String	ONLINE_PRESENCE_CACHE_PROP_KEY = "cluster-strategy-presence-cache";

	/**
	 * Command names sent between nodes; each is registered in the constructor with its handler, so
	 * sender and receiver must use the same string.
	 */
	public static final String  REQUEST_SYNCONLINE_CMD = "req-sync-online-sm-cmd";

	public static final String RESPOND_SYNCONLINE_CMD = "resp-sync-online-sm-cmd";
	public static final String STRATEGY_STATS_CMD    = "strategy-statistics";
	public static final String USER_CONNECTED_CMD      = "user-connected-sm-cmd";
	public static final String USER_CONN_ID_CHANGED_CMD = "user-conn-id-changed-sm-cmd";
	public static final String USER_DISCONNECTED_CMD   = "user-disconnected-sm-cmd";
	public static final String USER_PRESENCE_CMD       = "user-presence-sm-cmd";
	private static final String AUTH_TIME_KEY = "auth-time";
	/**
	 * Session-data key stored on a connection once its first presence has been forwarded, which
	 * marks every later presence as an update.
	 */
	private static final String INITIAL_PRESENCE_KEY = "cluster-initial-presence";
	/**
	 * Parameter telling the receiving node whether a forwarded presence is the session's initial
	 * one or an update.
	 */
	private static final String PRESENCE_TYPE_KEY = "pres-type";
	private static final String UPDATE_TYPE = "update";
	private static final String INITIAL_TYPE = "initial";
	private static final String LICENCE_ID = "acs";
	private static final Logger log = Logger.getLogger(OnlineUsersCachingStrategy.class.getName());

	/**
	 * The field is static, so each new instance replaces the checker for the whole class.
	 */
	protected static LicenceChecker licenceChecker;

	//~--- fields ---------------------------------------------------------------

	private ClusteringMetadata cacheContainer = new ClusteringMetadata();
	/**
	 * Off by default. When on, presence status updates are routed to every connected node and
	 * received presences are stored on cached records.
	 */
	private boolean         cachePresences = false;
	/**
	 * Created with 31 and sampled each minute by everyMinute; the weekly figures are read from it.
	 */
	private MaxDailyCounterQueue<Integer> maxDailyConnections = new MaxDailyCounterQueue<>(31);
	/**
	 * Holds -1 until everyMinute computes a value, and again whenever the queue yields no value.
	 */
	private int maxConnectionsWeek = -1;
	private MaxDailyCounterQueue<Integer> maxDailySessions = new MaxDailyCounterQueue<>(31);
	private int maxSessionsWeek = -1;

	/**
	 * Registers one handler per command name, each given this strategy, and obtains the licence
	 * checker with an update callback bound to this instance.
	 */
	public OnlineUsersCachingStrategy() {
		addCommandListener(new RequestSyncOnlineCmd(REQUEST_SYNCONLINE_CMD, this));
		addCommandListener(new RespondSyncOnlineCmd(RESPOND_SYNCONLINE_CMD, this));
		addCommandListener(new UserConnectedCmd(USER_CONNECTED_CMD, this));
		addCommandListener(new UserDisconnectedCmd(USER_DISCONNECTED_CMD, this));
		addCommandListener(new UserPresenceCmd(USER_PRESENCE_CMD, this));
		addCommandListener(new UserConnIdChangedCmd(USER_CONN_ID_CHANGED_CMD, this));
		addCommandListener(new TrafficStatisticsCmd(STRATEGY_STATS_CMD, this));
		licenceChecker = LicenceChecker.getLicenceChecker(LICENCE_ID, new LicenceCheckerUpdateCallbackImplACS(LICENCE_ID, this));
		
	}

	public boolean containsJid(BareJID jid) {
		return cacheContainer.containsJid(jid);
	}

	@Override
	public void handleLocalPacket(Packet packet, XMPPResourceConnection conn) {
		// Only presence stanzas are acted on; any other packet leaves the method with no effect.
		if (packet.getElemName() == "presence") {
			try {
				// A presence with no type skips the switch and is forwarded.
				if (packet.getType() != null) {
					switch (packet.getType()) {
						case subscribe:
						case subscribed:
						case unsubscribe:
						case unsubscribed:
							// We do not forward subscription related stanzas to other nodes...
							return;
						default:
						// Ignore...
					}
				}
				// Here we have a presence but we do not really know if it is a broadcast
				// or telnolor internal communication probably we should send it over also for
				// non-cached JIDs
				boolean initial = (conn.getSessionData(INITIAL_PRESENCE_KEY) == null);
				Map<String, String> params = prepareConnectionParams(conn);
				if (initial) {
					conn.putSessionData(INITIAL_PRESENCE_KEY, INITIAL_PRESENCE_KEY);
					params.put(PRESENCE_TYPE_KEY, INITIAL_TYPE);
				} else {
					params.put(PRESENCE_TYPE_KEY, UPDATE_TYPE);
				}
				Element presence = packet.getElement();
				// Passing null for visitedNodes lets routing accept the packet. For a presence
				// with a sender and no addressee, this gives every connected node when presences
				// are cached, and otherwise the nodes where the sender's bare JID is cached.
				List<JID> connNodes = this.getNodesForPacketForward(sm.getComponentId(), null, Packet.packetInstance(presence));
				// The route may be null or empty, and then nothing is sent.
				if (connNodes != null && connNodes.size() > 0) {
					cluster.sendToNodes(USER_PRESENCE_CMD, params, presence, sm.getComponentId(), null,
									connNodes.toArray(new JID[connNodes.size()]));
				}
			} catch (NotAuthorizedException | NoConnectionIdException | TelnolorStringprepException e) {
				// When the session's JID or connection id cannot be read, or the packet cannot be
				// built, the failure is logged and the presence goes to no other node.
				log.log(Level.WARNING, "Problem with broadcast user presence for: " + conn, e);
			}
		}
	}

	@Override
	public void handleLocalUserLogout(BareJID userId, XMPPResourceConnection conn) {
		try {
			Element last_pres = conn.getPresence();
			if (last_pres != null) {
				// An already-unavailable last presence is not sent again. Any other presence is
				// cloned, so the session's own element stays unchanged, and it is turned into an
				// unavailable presence from the connection's full JID.
				if (StanzaType.unavailable.name().equals(last_pres.getAttributeStaticStr("type"))) {
					last_pres = null;
				} else {
					last_pres = last_pres.clone();
					last_pres.setAttribute("from", conn.getJID().toString());
					last_pres.setAttribute("type", StanzaType.unavailable.name());
				}
			}
			Map<String, String> conn_params = prepareConnectionParams(conn);
			
			// We send this update to all other nodes so they can update the logged through all nodes
			List<JID> connNodes = this.getNodesForUserDisconnect(conn.getJID());
			// Without a presence, the disconnect command carries only the connection parameters;
			// with one, the presence goes along as the command's element.
			if (last_pres == null) {
				cluster.sendToNodes(USER_DISCONNECTED_CMD, conn_params, sm.getComponentId(),
						connNodes.toArray(new JID[connNodes.size()]));
			} else {
				cluster.sendToNodes(USER_DISCONNECTED_CMD, conn_params, last_pres, sm.getComponentId(), null, 
						connNodes.toArray(new JID[connNodes.size()]));
			}
		} catch (NotAuthorizedException e) {
			log.log(Level.INFO, "NotAuthorizedException: This should really not happen as it is called for authenticated users, maybe the session was removed in the meantime. BareJID: {0}, conn: {1}", new Object[] {userId, conn});
		}	catch (NoConnectionIdException e) {
			log.log(Level.INFO, "NoConnectionIdException: This really should not happen. BareJID: {0}, conn: {1}", new Object[] {userId, conn});
		}
	}

	@Override
	public void handleLocalResourceBind(XMPPResourceConnection conn) {
		try {
			Map<String, String> conn_params = prepareConnectionParams(conn);
			// getNodesForUserConnect ignores its argument, so every connected node is told.
			List<JID> connNodes = this.getNodesForUserConnect(conn.getJID());
			// We send this update to all other nodes so they can update the logged through all nodes
			cluster.sendToNodes(USER_CONNECTED_CMD, conn_params, sm.getComponentId(), connNodes.toArray(new JID[connNodes.size()]));
		} catch (NotAuthorizedException | NoConnectionIdException e) {
			log.log(Level.WARNING, "Problem with broadcast user presence for: " + conn, e);
		}
	}

	@Override
	public void handleLocalUserChangedConnId( BareJID userId, XMPPResourceConnection conn, JID old_conn_id, JID new_conn_id) {
		try {
			// We send this update to all other nodes so they can update the logged through all nodes
			List<JID> connNodes = this.getNodesForUserDisconnect(conn.getJID());
			// The parameters carry both ids but no times. getConnectionId is not called here,
			// which is why only NotAuthorizedException is caught.
			Map<String, String> map = new LinkedHashMap<>();
			map.put("userId", conn.getBareJID().toString());
			map.put("resource", conn.getResource());
			map.put("connId_new", new_conn_id.toString());
			map.put("connId_old", old_conn_id.toString());
			map.put("xmppSessId", conn.getSessionId());
			cluster.sendToNodes(USER_CONN_ID_CHANGED_CMD, map, sm.getComponentId(), connNodes.toArray(new JID[connNodes.size()]));
		} catch (NotAuthorizedException e) {
			log.log(Level.WARNING, "Problem with broadcasting info about changed connection id for:" + conn, e);
		}
	}

	@Override
	public void nodeConnected(JID node) {
		// Asks the joining node for its online users and marks the cache incomplete; see
		// requestSync.
		requestSync(node);
	}

	@Override
	public void nodeDisconnected(JID node) {
		// Drops every record cached for the lost node; the user maps themselves stay.
		cacheContainer.removeAllForNode(node);
	}

	@Override
	public void presenceUpdate(Element presence, ConnectionRecordExt rec) {
		// With presence caching off, received presences are not stored at all.
		if (cachePresences) {
			cacheContainer.updatePresence(presence, rec);
		}
	}

	@Override
	public String toString() {
		return getInfo();
	}

	@Override
	public void userDisconnected(ConnectionRecordExt rec) {
		cacheContainer.userDisconnected(rec);
	}

	@Override
	public void usersConnected(ConnectionRecordExt... rec) {
		cacheContainer.usersConnected(rec);
	}

	@Override
	public void userChangedConnId(BareJID userId, JID old_conn_id, JID new_conn_id) {
		cacheContainer.userChangedConnId(userId, old_conn_id, new_conn_id);
	}

	public ClusterControllerIfc getCluster() {
		return cluster;
	}

	@Override
	public JID[] getConnectionIdsForJid(BareJID jid) {
		return cacheContainer.getConnectionIdsForJid(jid);
	}

	@Override
	public ConnectionRecordExt getConnectionRecord(JID conn_id) {
		return cacheContainer.getConnectionRecord(conn_id);
	}

	@Override
	public ConnectionRecordExt getConnectionRecordInstance() {
		// Supplies ConnectionRecordExt instances, which carry the times and last presence this
		// cache uses.
		return new ConnectionRecordExt();
	}

	@Override
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		return cacheContainer.getConnectionRecords(bareJID);
	}

	@Override
	public Map<String, Object> getDefaults(Map<String, Object> defs_params) {
		return super.getDefaults(defs_params);
	}

	@Override
	public String getInfo() {
		return "acs-online-cache strategy";
	}

	@Deprecated
	@Override
	public Object getInternalCacheData() {
		// Exposes the live outer map of the cache.
		return cacheContainer.getInternalData();
	}

	@Override
	public CacheContenerIfc getCacheContener() {
		return cacheContainer;
	}

	@Override
	public List<JID> getNodesForPacketForward(JID from_node, Set<JID> visitedNodes, Packet packet) {
		// We don't want to have nested forwarding, so a packet which already
		// visited other nodes is not forwarded again
		if (visitedNodes != null) {
			return null;
		}
		List<JID> selected_nodes = null;
		JID packetTo = packet.getStanzaTo();
		
		boolean presence_status_update = presenceStatusUpdate(packet);
		// A broadcast presence has no addressee, so the route is worked out from the sender's bare
		// JID instead. For example, a presence from a@x/r with no to gives packetTo a@x.
		if (presence_status_update) {
			packetTo = packet.getStanzaFrom().copyWithoutResource();
		}	
		// Message non-error packets
		if (presence_status_update || this.isSuitableForForward(packet)) {
			if (presence_status_update && cachePresences) {
				// We would like to broadcast presence information even to not logged in users.
				// For this purpose we should send presence updated to all other nodes and in finally all
				// to remotely logged through all other connected
				selected_nodes = this.getNodesConnected();
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Presence update and cachePresences on, selecting all nodes: {0}, for packet: {1}", new Object[]{selected_nodes, packet});
				}			
			} else {
				// Forward to nodes where the user is logged in
				selected_nodes = cacheContainer.getNodesForJid(packetTo);
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Selected nodes: {0}, for packet: {1}", new Object[]{selected_nodes, packet});
				}							
			}
		} else {
			if (log.isLoggable(Level.FINEST)) {
				log.log(Level.FINEST, "Packet not suitable for forwarding: {0}", new Object[]{packet});
			}			
		}
		// Null means no forwarding: the packet already visited nodes, is unsuitable, or its
		// recipient has no cached connections.
		return selected_nodes;
	}

	@Override
	public List<JID> getNodesForUserConnect(JID connectionId) {
		// Connects and disconnects go to every connected node whatever the connection, so each
		// node's cache can cover the whole cluster.
		return this.getNodesConnected();
	}

	@Override
	public List<JID> getNodesForUserDisconnect(JID connectionId) {	
		return this.getNodesConnected();
	}

	public SessionManagerClusteredIfc getSM() {
		return sm;
	}

	@Override
	public void everyMinute() {
		super.everyMinute();
		// The connection sample adds the records cached here to this node's local resource
		// connections.
		maxDailyConnections.add((int) (cacheContainer.connectionsSize() + getSM().getXMPPResourceConnections().size()));
		// The session sample combines cached user maps with this node's local sessions.
		maxDailySessions.add((int) (cacheContainer.mapSize() + getSM().getXMPPSessions().size() - 1));
		// The week figures come from range 7 of the daily queues; -1 is used when the queue
		// returns no value.
		maxConnectionsWeek = maxDailyConnections.getMaxValueInRange(7).orElse(-1);
		maxSessionsWeek = maxDailySessions.getMaxValueInRange(7).orElse(-1);
	}
	
	
	@Override
	public void getStatistics(StatisticsList list) {
		super.getStatistics(list);
		list.add(comp, prefix + "Cached JIDs", cacheContainer.mapSize(), Level.INFO);
		list.add(comp, prefix + "Cached connections", cacheContainer.connectionsSize(), Level.INFO);
		list.add(comp, prefix + "Max daily users connections count last month (whole cluster)", maxDailyConnections, Level.FINE);
		list.add(comp, prefix + "Max daily users sessions count last month (whole cluster)", maxDailySessions, Level.FINE);
		list.add(comp, prefix + "Max users connections within last week (whole cluster)", maxConnectionsWeek, Level.INFO);
		list.add(comp, prefix + "Max users sessions within last week, whole cluster", maxSessionsWeek, Level.INFO);
		
		// The installation id is listed only when the licence checker returns one.
		String installationId = LicenceChecker.getInstallationId();
		if (installationId != null) {
			list.add(comp, prefix + "installation-id", installationId, Level.INFO);
		}	
	}

	@Override
	public boolean hasCompleteJidsInfo() {
		return cacheContainer.hasCompleteJidsInfo();
	}

	@Override
	public void setProperties(Map<String, Object> props) {
		super.setProperties(props);

		// An unset property keeps the previous value. Any string other than true, ignoring case,
		// turns caching off.
		String presence_cache = (String) props.get(ONLINE_PRESENCE_CACHE_PROP_KEY);
		if (presence_cache != null) {
			cachePresences = Boolean.parseBoolean(presence_cache);
		}
		log.log(Level.CONFIG, "Presence caching is set to: {0}", cachePresences);
	}

	//~--- methods --------------------------------------------------------------

	protected Map<String, String> prepareConnectionParams(XMPPResourceConnection conn) throws NotAuthorizedException, NoConnectionIdException {
		// Builds the parameters that the connect, disconnect and presence commands carry. The auth
		// time goes in under two keys, and the long times become decimal text through string
		// concatenation.
		Map<String, String> map = new LinkedHashMap<>();

		map.put("userId", conn.getBareJID().toString());
		map.put("resource", conn.getResource());
		map.put("connId", conn.getConnectionId().toString());
		map.put("xmppSessId", conn.getSessionId());
		map.put(AUTH_TIME_KEY, "" + conn.getAuthTime());
		map.put("creation-t", "" + conn.getCreationTime());
		map.put("login_t", "" + conn.getAuthTime());
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Called for conn: {0}, result: ", new Object[]{conn, map});
		}
		return map;
	}

	protected boolean presenceStatusUpdate(Packet packet) {
		// A presence counts as a status broadcast when it is not an error, has a sender and has no
		// addressee; a presence with a to attribute does not.
		return packet.getElemName() == "presence" &&
						packet.getType() != StanzaType.error &&
						packet.getStanzaFrom() != null &&
						packet.getStanzaTo() == null ;
	}

	protected void requestSync(JID node) {
		// Mark the cache as out of sync and request a sync from the connected node;
		// the records already cached are kept
		cacheContainer.setSync(false);
		// The request goes to the joining node alone.
		cluster.sendToNodes(REQUEST_SYNCONLINE_CMD, sm.getComponentId(), new JID[]{node});
	}

}
