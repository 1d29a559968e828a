/*
 * Holds one contact's JID and display name; subscription defaults to "both" when omitted.
 */
package im.bridge.network.xmpp

data class XmppContact(
    val jid: String,
    val displayName: String,
    val subscription: String = "both"
)
