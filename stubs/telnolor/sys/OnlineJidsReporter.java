// Stand-in for the host server's interface of components that know which JIDs are online; the
// plug-in calls nothing through it.
package telnolor.sys;

public interface OnlineJidsReporter {
}
