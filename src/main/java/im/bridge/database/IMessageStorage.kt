/*
 * Declares a suspending contract for storing chat messages per conversation: saving, paged
 * loading, deletion, status and reaction updates, and search, plus a blocking migration flag.
 */
package im.bridge.database

interface IMessageStorage {
    suspend fun saveMessage(conversationId: String, message: ChatMessage)
    suspend fun saveMessages(conversationId: String, messages: List<ChatMessage>)
    /**
     * Paged read that returns at most limit messages after skipping offset; by default the first
     * 100.
     */
    suspend fun loadMessages(conversationId: String, limit: Int = 100, offset: Int = 0): List<ChatMessage>
    suspend fun deleteMessage(conversationId: String, messageId: String)
    suspend fun clearMessages(conversationId: String)
    suspend fun updateDeliveryStatus(messageId: String, status: MessageDeliveryStatus)
    suspend fun updateReactions(messageId: String, reactions: Map<String, List<String>>)
    /**
     * Searches across all conversations, unlike searchInConversation.
     */
    suspend fun searchMessages(query: String): List<SearchMessageResult>
    /** Полнотекстовый поиск по сообщениям ОДНОГО диалога. */
    suspend fun searchInConversation(conversationId: String, query: String): List<ChatMessage>
    
    // Migration State
    fun isMigrated(): Boolean
    /**
     * Not suspending, unlike the message operations.
     */
    fun setMigrated(migrated: Boolean)
}
