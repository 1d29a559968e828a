/*
 * Asks the repository to retry sending one message, named by the conversation and message ids
 * captured at construction.
 */
package im.bridge.app

import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository

internal class RetryMessageCallback(
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val msg: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        chatRepository.retryMessage(conversation.id, msg.id)
    }
}
