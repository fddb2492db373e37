// Stand-in for the host server's exception for a connection that is not authorized yet.
package telnolor.xmpp;

public class NotAuthorizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAuthorizedException(String message) {
		super(message);
	}
}
