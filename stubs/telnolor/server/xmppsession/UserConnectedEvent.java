// Stand-in for the host server's event that a user connected on another cluster node.
package telnolor.server.xmppsession;

import telnolor.xmpp.jid.JID;

public class UserConnectedEvent {

	private final JID jid;

	public UserConnectedEvent(JID jid) {
		this.jid = jid;
	}

	public JID getJid() {
		return jid;
	}
}
