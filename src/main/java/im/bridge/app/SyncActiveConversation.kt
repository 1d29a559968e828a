/*
 * Passes the active conversation's id to the repository, or null when no conversation is selected.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository

suspend fun syncActiveConversation(
    chatRepository: ChatRepository,
    activeConversation: MutableState<ChatConversation?>
) {
    chatRepository.setActiveConversation(activeConversation.value?.id)
}
