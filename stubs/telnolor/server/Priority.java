// Stand-in for the host server's processing priorities: the one the plug-in names.
package telnolor.server;

public enum Priority {
	CLUSTER
}
