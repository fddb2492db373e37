// Stand-in for the host server's full JID (local@domain/resource): not the host's code, written from what the plug-in calls.
package telnolor.xmpp.jid;

import java.util.Objects;

public class JID {

	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	/** Parses "local@domain/resource" without string preparation; null gives null. */
	public static JID jidInstanceNS(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? new JID(BareJID.bareJIDInstanceNS(jid), null)
				: new JID(BareJID.bareJIDInstanceNS(jid.substring(0, slash)), jid.substring(slash + 1));
	}

	public static JID jidInstanceNS(BareJID bareJid, String resource) {
		return new JID(bareJid, resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getResource() {
		return resource;
	}

	public JID copyWithoutResource() {
		return new JID(bareJid, null);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && bareJid.equals(((JID) o).bareJid) && Objects.equals(resource, ((JID) o).resource);
	}

	@Override
	public int hashCode() {
		return Objects.hash(bareJid, resource);
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}
}
