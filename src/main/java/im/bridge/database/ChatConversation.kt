/*
 * Holds one serializable conversation summary (contact, last-message preview, unread count, mute,
 * pin, archive and group data) with a check that combines permanent and timed muting.
 */
package im.bridge.database

import kotlinx.serialization.Serializable

@Serializable
data class ChatConversation(
    val id: String,
    val contactJid: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val lastMessageBody: String = "",
    val lastMessageTimestamp: Long = 0L,
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    /** Unix timestamp ms (0 = not temp-muted) */
    val mutedUntil: Long = 0L,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isGroup: Boolean = false,
    val groupMembers: List<String> = emptyList(),
    val groupOwner: String = ""
) {
    /**
     * A permanent mute always counts; otherwise a conversation is muted only while mutedUntil is
     * strictly after nowMs, so mutedUntil 5000 at nowMs 5000 is unmuted.
     */
    fun isMutedNow(nowMs: Long): Boolean = isMuted || mutedUntil > nowMs
}
