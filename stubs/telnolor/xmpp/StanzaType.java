// Stand-in for the host server's stanza types: the ones the plug-in names.
package telnolor.xmpp;

public enum StanzaType {
	set, error, unavailable, subscribe, subscribed, unsubscribe, unsubscribed
}
