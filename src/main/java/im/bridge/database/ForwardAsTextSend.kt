/*
 * Sends a forwarded message's body and media URL to a JID under the given message id.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppClient

suspend fun forwardAsTextSend(
    client: XmppClient,
    toJid: String,
    forwardedMsg: ChatMessage,
    msgId: String
) {
    client.sendMessage(toJid, forwardedMsg.body, msgId, forwardedMsg.mediaUrl)
}
