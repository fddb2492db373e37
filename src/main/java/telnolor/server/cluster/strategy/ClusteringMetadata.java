/*
 * Caches, for each bare user JID, the connections that user holds elsewhere in the cluster, keyed
 * by connection id, and keeps running counts of cached users and connections. usersConnected
 * creates a user's map the first time it sees that user and adds records to it. userDisconnected,
 * userChangedConnId and removeAllForNode take records out or re-key them, and the getters answer
 * routing questions such as which nodes a user is on. The outer map is a concurrent skip-list map,
 * and every method here that touches a user's map first synchronizes on that map. A flag set
 * through setSync tells whether the cache holds a complete view.
 */
package telnolor.server.cluster.strategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.sys.OnlineJidsReporter;
import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class ClusteringMetadata implements OnlineJidsReporter, CacheContenerIfc {

	private final static Logger	log	= Logger.getLogger(ClusteringMetadata.class.getName());

	/**
	 * The outer key is the user's bare JID, and the inner map goes from connection id to that
	 * connection's record. Inner maps are LinkedHashMaps created by usersConnected, which is why
	 * each access here holds the inner map's own lock.
	 */
	protected final Map<BareJID, Map<JID, ConnectionRecordExt>> userConnections =
					new ConcurrentSkipListMap<BareJID, Map<JID, ConnectionRecordExt>>();

	/**
	 * Total of records across all inner maps. It rises only when a put adds a new key and falls
	 * only when a remove finds one, so replacing a record leaves it unchanged.
	 */
	private volatile int									connectionsCount = 0;
	/**
	 * Raised each time usersConnected creates an inner map; no method here lowers it or removes a
	 * map.
	 */
	private volatile int									mapsCount        = 0;
	/**
	 * Set through setSync: false until a sync answer has been cached and again while a sync asked
	 * of a newly connected node is pending; read by needsSync() and hasCompleteJidsInfo().
	 */
	private boolean completeJidsInfo = false;

	public long connectionsSize() {
		return connectionsCount;
	}

	/**
	 * Checks only the outer keys, so a user whose map is still present but empty counts as
	 * contained.
	 */
	public boolean containsJid(BareJID jid) {
		return userConnections.containsKey(jid);
	}

	public boolean containsJidLocally(BareJID jid) {
		return false;
	}

	public boolean containsJidLocally(JID jid) {
		return false;
	}

	public long mapSize() {
		return mapsCount;
	}

	/**
	 * Also true in the initial state, before setSync is ever called.
	 */
	public boolean needsSync() {
		return !completeJidsInfo;
	}

	/**
	 * Walks every user's map and drops each record whose node equals the given node, lowering
	 * connectionsCount once per drop; user maps emptied this way stay in place.
	 */
	public void removeAllForNode(JID node) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Removing connections from cache for node: {0}", node);
		}
		for (Map<JID, ConnectionRecordExt> conns : userConnections.values()) {
			synchronized (conns) {
				// Removal goes through the iterator so the entry set can shrink in the middle of
				// the walk without a ConcurrentModificationException.
				Iterator<Map.Entry<JID, ConnectionRecordExt>> it = conns.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<JID, ConnectionRecordExt> conn = it.next();
					// node is the receiver of equals, so a record whose node is null never
					// matches.
					if (node.equals(conn.getValue().getNode())) {
						it.remove();
						--connectionsCount;
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Removed connection: {0}", conn.getValue());
						}
					} else {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "Different node: {0}", conn.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes one connection by its connection id. A user with no cached map, or an id not present,
	 * changes nothing.
	 */
	public void userDisconnected(ConnectionRecordExt rec) {
		Map<JID, ConnectionRecordExt> conns = userConnections.get(rec.getUserJid().getBareJID());

		if (conns != null) {
			synchronized (conns) {
				// The map is keyed by connection id, so the lookup uses rec's connection id and
				// the bare form of its user JID.
				ConnectionRecordExt r = conns.remove(rec.getConnectionId());

				// Only an actual removal lowers the count, so a repeated disconnect for the same
				// id leaves it unchanged.
				if (r != null) {
					--connectionsCount;
				}
			}
		}
	}

	/**
	 * Each record is filed under its user's bare JID. For example, two records for one new user
	 * with distinct ids create one map (mapsCount +1) and two entries (connectionsCount +2); a
	 * record whose id is already cached replaces the old one without raising the count.
	 */
	public void usersConnected(ConnectionRecordExt... recs) {
		for (ConnectionRecordExt connectionRecord : recs) {
			Map<JID, ConnectionRecordExt> conns = null;

			// Get-or-create runs under the outer map's lock so two threads adding a user's first
			// connection cannot each put a separate map and lose one of them.
			synchronized (userConnections) {
				conns = userConnections.get(connectionRecord.getUserJid().getBareJID());
				if (conns == null) {
					// Insertion order keeps connection ids in arrival order, which
					// getConnectionIdsForJid and getNodesForJid then return.
					conns = new LinkedHashMap<JID, ConnectionRecordExt>(2);
					userConnections.put(connectionRecord.getUserJid().getBareJID(), conns);
					++mapsCount;
				}
			}
			// The outer lock is already released here; only this user's map is locked while the
			// record goes in.
			synchronized (conns) {
				if (conns.put(connectionRecord.getConnectionId(), connectionRecord) == null) {
					++connectionsCount;
				}
			}
		}
	}

	/**
	 * Returns null, not an empty array, both when the user has no map and when the map is empty;
	 * ids come in insertion order.
	 */
	public JID[] getConnectionIdsForJid(BareJID jid) {
		JID[] result = null;
		Map<JID, ConnectionRecordExt> conns = userConnections.get(jid);

		if (conns != null) {
			synchronized (conns) {
				int size = conns.size();
				if (size > 0) {
					result = conns.keySet().toArray(new JID[size]);
				}
			}
		}

		return result;
	}

	/**
	 * Unlike the other lookups, this matches on each record's full user JID, resource included,
	 * rather than on the map key. It scans the user's records in order and returns the first
	 * match, or null.
	 */
	public ConnectionRecordExt getConnectionRecord(JID jid) {
		ConnectionRecordExt result = null;
		Map<JID, ConnectionRecordExt> conns = userConnections.get(jid.getBareJID());

		if (conns != null) {
			synchronized (conns) {
				for (ConnectionRecordExt connectionRecord : conns.values()) {
					if (jid.equals(connectionRecord.getUserJid())) {
						result = connectionRecord;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * The copy is made under the lock, so callers can iterate it freely. The result is null for an
	 * unknown user and an empty set for a user whose map is empty.
	 */
	public Set<ConnectionRecordExt> getConnectionRecords(BareJID bareJID) {
		Set<ConnectionRecordExt> result = null;
		Map<JID, ConnectionRecordExt> conns = userConnections.get(bareJID);

		if (conns != null) {
			synchronized (conns) {
				result = new LinkedHashSet<ConnectionRecordExt>(conns.values());
			}
		}

		return result;
	}

	/**
	 * Hands out the live outer map itself, not a copy.
	 */
	public Object getInternalData() {
		return userConnections;
	}

	/**
	 * Lists each distinct node the user's connections sit on, in first-seen order; only the bare
	 * part of jid is used. For example, records on n1, n2 and n1 give [n1, n2]. The result is null
	 * when the user has no map or no records.
	 */
	public List<JID> getNodesForJid(JID jid) {
		List<JID> result = null;
		Map<JID, ConnectionRecordExt> conns = userConnections.get(jid.getBareJID());

		if (conns != null) {
			synchronized (conns) {
				int size = conns.size();

				if (size > 0) {
					result = new ArrayList<JID>(size);
					for (ConnectionRecordExt connectionRecord : conns.values()) {
						if (!result.contains(connectionRecord.getNode())) {
							result.add(connectionRecord.getNode());
						}
					}
				}
			}
		}

		return result;
	}

	public boolean hasCompleteJidsInfo() {
		return completeJidsInfo;
	}

	@Override
	public void setSync(boolean sync) {
		completeJidsInfo = sync;
	}

	/**
	 * The cached record with rec's connection id gets the presence as its last one; nothing when
	 * that connection is not cached.
	 */
	public void updatePresence(Element presence, ConnectionRecordExt rec) {
		Map<JID, ConnectionRecordExt> conns = userConnections.get(rec.getUserJid().getBareJID());

		if (conns != null) {
			synchronized (conns) {
				ConnectionRecordExt r = conns.get(rec.getConnectionId());
				if (r != null) {
					// The cached record object is changed in place, so every holder of that record
					// sees the new presence.
					r.setLastPresence(presence);
				}
			}
		}
	}

	/**
	 * Moves the user's record from the old connection id key to the new one and gives it the new
	 * id, its other fields kept; the counts do not change. Nothing when the old id is not cached.
	 */
	public void userChangedConnId(BareJID userId, JID oldConnId, JID newConnId) {
		Map<JID, ConnectionRecordExt> conns = userConnections.get(userId);

		if (conns != null) {
			synchronized (conns) {
				ConnectionRecordExt r = conns.remove(oldConnId);
				if (r != null) {
					// This is the four-argument setRecordFields inherited from ConnectionRecord,
					// so the creationTime and loginTime added by ConnectionRecordExt stay as they
					// were.
					r.setRecordFields(r.getNode(), r.getUserJid(), r.getSessionId(), newConnId);
					conns.put(newConnId, r);
				}
			}
		}
	}

}
