package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/**
 * Collect incoming reactions from [client] and apply them to the target
 * message's chat. Reactions on messages that are not found locally are
 * dropped.
 */
suspend fun ChatRepository.collectIncomingReactions(client: XmppClient) {
    // Only the chat id is used; reactions whose target message isn't stored locally are skipped.
    client.incomingReactions.collect { (senderBare, targetMessageId, emojis) ->
        val (chatId) = findChatWithMessage(targetMessageId) ?: return@collect
        applyContactReactions(chatId, targetMessageId, senderBare, emojis)
    }
}
