// Stand-in for the host server's client connection on this node: its user once authorized, its
// resource once bound, its connection id, presence and session data.
package telnolor.xmpp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import telnolor.xml.Element;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public class XMPPResourceConnection {

	private final Map<String, Object> sessionData = new HashMap<>();
	private final String sessionId = UUID.randomUUID().toString();
	private final long creationTime = System.currentTimeMillis();
	private JID connectionId;
	private BareJID user;
	private String resource;
	private long authTime;
	private Element presence;
	private int stanzaCount;

	public XMPPResourceConnection(JID connectionId) {
		this.connectionId = connectionId;
	}

	public void authorize(BareJID user) {
		this.user = user;
		this.authTime = System.currentTimeMillis();
	}

	public boolean isAuthorized() {
		return user != null;
	}

	public BareJID getBareJID() throws NotAuthorizedException {
		if (user == null) {
			throw new NotAuthorizedException("Not authorized: " + connectionId);
		}
		return user;
	}

	public JID getJID() throws NotAuthorizedException {
		return JID.jidInstanceNS(getBareJID(), resource);
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getResource() {
		return resource;
	}

	public boolean isResourceSet() {
		return resource != null;
	}

	public JID getConnectionId() throws NoConnectionIdException {
		if (connectionId == null) {
			throw new NoConnectionIdException("No connection id for: " + user + "/" + resource);
		}
		return connectionId;
	}

	public void setConnectionId(JID connectionId) {
		this.connectionId = connectionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public long getAuthTime() {
		return authTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public Element getPresence() {
		return presence;
	}

	public void setPresence(Element presence) {
		this.presence = presence;
	}

	public Object getSessionData(String key) {
		return sessionData.get(key);
	}

	public void putSessionData(String key, Object value) {
		sessionData.put(key, value);
	}

	public String nextStanzaId() {
		return sessionId + "-" + ++stanzaCount;
	}

	@Override
	public String toString() {
		return "conn " + connectionId + " of " + user + "/" + resource;
	}
}
