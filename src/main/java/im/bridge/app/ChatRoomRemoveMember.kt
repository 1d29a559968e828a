/*
 * Removes one member from a group conversation. A false result writes an error naming that JID
 * into groupError, while success leaves groupError untouched.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository

internal suspend fun chatRoomRemoveMember(
    repository: ChatRepository,
    conversation: ChatConversation,
    memberJid: String,
    groupError: MutableState<String>,
) {
    val ok = repository.removeMemberFromGroup(conversation.id, memberJid)
    if (!ok) {
        groupError.value = "Не удалось убрать $memberJid: нет связи или недостаточно прав."
    }
}
