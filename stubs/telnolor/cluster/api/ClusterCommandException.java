// Stand-in for the host server's exception for a cluster command that failed.
package telnolor.cluster.api;

public class ClusterCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClusterCommandException(String message) {
		super(message);
	}
}
