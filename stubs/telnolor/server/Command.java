// Stand-in for the host server's ad-hoc commands sent to its connection managers.
package telnolor.server;

import telnolor.util.stringprep.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.StanzaType;
import telnolor.xmpp.jid.JID;

public enum Command {
	CLOSE;

	/** An iq with a command child naming this command. */
	public Packet getPacket(JID from, JID to, StanzaType type, String id) throws TelnolorStringprepException {
		Element iq = new Element("iq");
		iq.setAttribute("from", from.toString());
		iq.setAttribute("to", to.toString());
		iq.setAttribute("type", type.name());
		iq.setAttribute("id", id);
		Element command = new Element("command");
		command.setXMLNS("http://jabber.org/protocol/commands");
		command.setAttribute("node", name());
		iq.addChild(command);
		return Packet.packetInstance(iq);
	}
}
