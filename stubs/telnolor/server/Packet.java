// Stand-in for the host server's packet: a stanza element with its addresses and the address it is routed to.
package telnolor.server;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

public class Packet {

	private final Element elem;
	private final JID stanzaFrom;
	private final JID stanzaTo;
	private JID packetTo;

	private Packet(Element elem, JID stanzaFrom, JID stanzaTo) {
		this.elem = elem;
		this.stanzaFrom = stanzaFrom;
		this.stanzaTo = stanzaTo;
	}

	/** Wraps the element; an address with no domain is refused. */
	public static Packet packetInstance(Element elem) throws TelnolorStringprepException {
		JID from = JID.jidInstanceNS(elem.getAttributeStaticStr("from"));
		JID to = JID.jidInstanceNS(elem.getAttributeStaticStr("to"));
		for (JID jid : new JID[] { from, to }) {
			if (jid != null && jid.getBareJID().getDomain().isEmpty()) {
				throw new TelnolorStringprepException("No domain in: " + jid);
			}
		}
		return new Packet(elem, from, to);
	}

	public Element getElement() {
		return elem;
	}

	public String getElemName() {
		return elem.getName();
	}

	/** The type attribute; null when it is missing or not a known type. */
	public StanzaType getType() {
		String type = elem.getAttributeStaticStr("type");
		try {
			return type == null ? null : StanzaType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getPacketTo() {
		return packetTo;
	}

	public void setPacketTo(JID packetTo) {
		this.packetTo = packetTo;
	}

	@Override
	public String toString() {
		return "to=" + (packetTo != null ? packetTo : stanzaTo) + " " + elem;
	}
}
