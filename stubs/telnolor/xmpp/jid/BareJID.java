// Stand-in for the host server's bare JID (local@domain): not the host's code, written from what the plug-in calls.
package telnolor.xmpp.jid;

import java.util.Objects;

public class BareJID implements Comparable<BareJID> {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	/** Parses "local@domain" or "domain" without string preparation. */
	public static BareJID bareJIDInstanceNS(String jid) {
		int at = jid.indexOf('@');
		return at < 0 ? new BareJID(null, jid) : new BareJID(jid.substring(0, at), jid.substring(at + 1));
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public int compareTo(BareJID o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && Objects.equals(localpart, ((BareJID) o).localpart)
				&& domain.equals(((BareJID) o).domain);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localpart, domain);
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
