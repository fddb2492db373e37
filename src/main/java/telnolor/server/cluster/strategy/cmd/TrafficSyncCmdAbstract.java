package telnolor.server.cluster.strategy.cmd;

import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

/**
 * Counts sync commands received (IN) and sent (OUT). The counters are static and shared by all
 * subclasses, and so is the lock that guards them.
 */
public abstract class TrafficSyncCmdAbstract extends CachingCmdAbstract {

	private static long syncInTraffic = 0;
	private static long syncOutTraffic = 0;

	synchronized public static long getSyncInTraffic() {
		return syncInTraffic;
	}

	synchronized public static long getSyncOutTraffic() {
		return syncOutTraffic;
	}

	public TrafficSyncCmdAbstract(String name, OnlineUsersCachingStrategy strat) {
		super(name, strat);
	}

	synchronized public static void incSyncInTraffic() {
		syncInTraffic++;
	}

	synchronized public static void incSyncOutTraffic() {
		syncOutTraffic++;
	}

}
