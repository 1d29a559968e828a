package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient

/**
 * Collect read receipts from [client] and mark outgoing messages up to
 * the receipted one as READ.
 */
suspend fun ChatRepository.collectReadReceipts(client: XmppClient) {
    client.readReceipts.collect { (fromJid, messageId) ->
        BridgeLog.d("BridgeRepo", "Message $messageId marked as READ by $fromJid")
        // One receipt marks every outgoing message up to this id, not only this one.
        markOutgoingReadUpTo(messageId)
    }
}
