package telnolor.server.cluster.strategy;

/**
 * The online users cache as the sync commands see it.
 */
public interface CacheContenerIfc {

	/**
	 * Marks the cache as holding every user online on the other nodes (true), or as waiting for a
	 * sync answer (false).
	 */
	void setSync(boolean sync);

}
