/*
 * Holds a contact's presence, with an online flag and optional status text and show value.
 */
package im.bridge.network.xmpp

data class XmppPresence(
    val fromJid: String,
    val isOnline: Boolean,
    val statusText: String? = null,
    val show: String? = null
)
