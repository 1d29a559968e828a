package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * A topic (thread) inside one conversation; its id is the XMPP thread id of its messages.
 */
@Serializable
data class ChatTopic(
    val id: String,
    val conversationId: String,
    val title: String,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
