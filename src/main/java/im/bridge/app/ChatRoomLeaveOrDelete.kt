/*
 * Carries out the chosen group action. Leaving calls onBack as soon as the repository call
 * returns. Deleting for everyone calls onBack only on success, and otherwise writes an error
 * message into groupError.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository

internal suspend fun chatRoomLeaveOrDelete(
    deleting: Boolean,
    repository: ChatRepository,
    conversation: ChatConversation,
    onBack: () -> Unit,
    groupError: MutableState<String>,
) {
    if (!deleting) {
        repository.leaveGroup(conversation.id)
        onBack()
        return
    }
    val ok = repository.deleteGroupForEveryone(conversation.id)
    if (ok) {
        onBack()
    } else {
        groupError.value = "Не удалось удалить группу: нет связи или вы не владелец."
    }
}
