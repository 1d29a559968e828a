/*
 * Toggles the user's reaction with the given emoji on one message through the repository, then
 * clears the whole message selection.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository

internal class ReactionCallback(
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val msg: ChatMessage,
    private val userJid: String,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        chatRepository.toggleReaction(conversation.id, msg.id, emoji, userJid)
        // Selection is emptied even when this message was one of several selected.
        selectedMessages.value = emptySet()
    }
}
