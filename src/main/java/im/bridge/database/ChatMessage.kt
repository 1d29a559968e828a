/*
 * Holds one chat message as an immutable, serializable record: only the id, conversation, sender,
 * body, timestamp and direction must be given, and every other field falls back to a default.
 */
package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * The generated kotlinx serializer treats each property with a default as optional, so input that
 * lacks those fields still decodes.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val conversationId: String,
    val senderJid: String,
    val body: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val status: MessageDeliveryStatus = MessageDeliveryStatus.SENT,
    val type: MessageType = MessageType.TEXT,
    val mediaUrl: String? = null,
    val mediaSize: Long = 0,
    val isEncrypted: Boolean = false,
    val failReason: String? = null,
    val isEdited: Boolean = false,
    val isForwarded: Boolean = false,
    val reactions: Map<String, List<String>> = emptyMap(),
    val replyToId: String? = null,
    val replyToPreview: String? = null,
    val quickReplies: List<QuickReply> = emptyList(),
    val answeredReply: String? = null,
    val formData: ChatForm? = null,
    val threadId: String? = null,
)
