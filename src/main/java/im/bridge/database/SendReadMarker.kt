/*
 * Sends a displayed chat marker for message lastId to the given JID.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppClient

suspend fun sendReadMarker(
    client: XmppClient,
    toJid: String,
    lastId: String
) {
    client.sendChatMarkerDisplayed(toJid, lastId)
}
