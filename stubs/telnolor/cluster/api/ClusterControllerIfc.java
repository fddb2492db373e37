// Stand-in for the host server's cluster controller: sends a named command to other nodes.
package telnolor.cluster.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.jid.JID;

public interface ClusterControllerIfc {

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode, Set<JID> visitedNodes,
			JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, JID fromNode, JID... toNodes);

	void sendToNodes(String command, List<Element> packets, JID fromNode, Set<JID> visitedNodes, JID... toNodes);

	void sendToNodes(String command, JID fromNode, JID... toNodes);

	/** Delivers the commands of the listener's name to it. */
	void setCommandListener(CommandListenerAbstract listener);

	List<JID> getNodesConnected();
}
