// Stand-in for the host server's session manager as the clustering strategy sees it.
package telnolor.cluster.api;

import java.util.Map;

import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.XMPPResourceConnection;
import telnolor.xmpp.XMPPSession;
import telnolor.xmpp.jid.BareJID;
import telnolor.xmpp.jid.JID;

public interface SessionManagerClusteredIfc {

	JID getComponentId();

	Map<JID, XMPPResourceConnection> getXMPPResourceConnections();

	Map<BareJID, XMPPSession> getXMPPSessions();

	void fastAddOutPacket(Packet packet);

	void processPresenceUpdate(XMPPSession session, Element presence);

	void fireEvent(Object event);
}
