/*
 * Clears the active conversation only when its live record is null and the repository reports the
 * current one as a real group.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository

suspend fun clearStaleActiveConversation(
    liveConversation: ChatConversation?,
    chatRepository: ChatRepository,
    activeConversation: MutableState<ChatConversation?>
) {
    val current = activeConversation.value
    if (liveConversation == null && chatRepository.isRealGroup(current)) {
        activeConversation.value = null
    }
}
