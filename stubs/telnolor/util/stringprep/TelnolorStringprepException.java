// Stand-in for the host server's exception for a JID that fails string preparation.
package telnolor.util.stringprep;

public class TelnolorStringprepException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
