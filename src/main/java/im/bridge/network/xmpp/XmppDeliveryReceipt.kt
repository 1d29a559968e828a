/*
 * Pairs a receipt's sender JID with the id of the message it acknowledges.
 */
package im.bridge.network.xmpp

data class XmppDeliveryReceipt(
    val fromJid: String,
    val messageId: String
)
