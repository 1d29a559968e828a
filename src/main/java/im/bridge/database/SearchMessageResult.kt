package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * Search result for message search.
 */
@Serializable
data class SearchMessageResult(
    val conversationId: String,
    val conversationTitle: String,
    val message: ChatMessage,
    val snippet: String
)
