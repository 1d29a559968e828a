/*
 * Serializable backup of one account's conversations, their messages grouped per conversation in a
 * map, and saved contacts.
 */
package im.bridge.database

import kotlinx.serialization.Serializable

@Serializable
data class ChatBackupArchive(
    val version: Int = 1,
    val exportedAt: Long,
    val accountJid: String,
    val conversations: List<ChatConversation>,
    val messagesByConversation: Map<String, List<ChatMessage>>,
    val savedContacts: List<SavedContact> = emptyList()
)
