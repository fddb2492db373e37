// Stand-in for the host server's session of one user: the user's connections on this node.
package telnolor.xmpp;

import java.util.ArrayList;
import java.util.List;

public class XMPPSession {

	private final List<XMPPResourceConnection> connections = new ArrayList<>();

	public void addResourceConnection(XMPPResourceConnection conn) {
		connections.add(conn);
	}

	public void removeResourceConnection(XMPPResourceConnection conn) {
		connections.remove(conn);
	}

	public XMPPResourceConnection getResourceForResource(String resource) {
		for (XMPPResourceConnection conn : connections) {
			if (resource != null && resource.equals(conn.getResource())) {
				return conn;
			}
		}
		return null;
	}

	public List<XMPPResourceConnection> getActiveResources() {
		return new ArrayList<>(connections);
	}
}
