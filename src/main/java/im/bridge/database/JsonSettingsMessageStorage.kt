/*
 * Keeps each conversation's messages as one JSON array string in a platform key-value settings
 * store. Every key goes through getStorageKey, so message lists and the migration flag are kept
 * per user JID. Single-message saves and deletes load the whole list, change it in memory and
 * write it all back through saveAll. With null storage, reads return empty results or false and
 * writes do nothing.
 */
package im.bridge.database

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class JsonSettingsMessageStorage(
    private val storage: PlatformSettingsStorage?,
    private val json: Json,
    private val userJidProvider: () -> String = { "" },
) : IMessageStorage {
    companion object {
        private const val KEY_MIGRATED = "db_sqlite_migrated_v1"
        private const val KEY_MESSAGES_PREFIX = "db_messages_v1_"
    }

    // Scopes keys to the current user's JID when one is available.
    private fun getStorageKey(subKey: String): String {
        // Trimming and lowercasing lets " User@Host " and "user@host" share keys, so
        // db_messages_v1_c1 becomes db_messages_v1_c1_user@host, while a blank JID leaves the key
        // unsuffixed.
        val userJid = userJidProvider().trim().lowercase()
        return if (userJid.isNotBlank()) "${subKey}_$userJid" else subKey
    }

    override suspend fun loadMessages(
        conversationId: String,
        limit: Int,
        offset: Int,
    ): List<ChatMessage> {
        val raw = storage?.getString(getStorageKey("$KEY_MESSAGES_PREFIX$conversationId"), "")?.trim().orEmpty()
        // A missing key, null storage and a cleared conversation all arrive here as an empty
        // string.
        if (raw.isEmpty()) return emptyList()
        return try {
            val all = json.decodeFromString(
                ListSerializer(ChatMessage.serializer()),
                raw,
            )
            if (all.isEmpty()) return emptyList()
            // Paging is skipped when the whole list is requested; otherwise, for 10 stored
            // messages, offset 2 and limit 3 return the third through fifth.
            if (offset <= 0 && limit >= all.size) all else all.drop(offset).take(limit)
        } catch (_: Exception) {
            emptyList()
        }
    }

    override suspend fun saveMessage(
        conversationId: String,
        message: ChatMessage,
    ) {
        val current = loadMessages(conversationId).toMutableList()
        // Matching by id makes this an upsert, so a re-sent message replaces its stored copy
        // instead of being appended twice.
        val index = current.indexOfFirst { it.id == message.id }
        if (index >= 0) {
            current[index] = message
        } else {
            current.add(message)
        }
        saveAll(conversationId, current)
    }

    override suspend fun saveMessages(
        conversationId: String,
        messages: List<ChatMessage>,
    ) {
        saveAll(conversationId, messages)
    }

    private fun saveAll(
        conversationId: String,
        messages: List<ChatMessage>,
    ) {
        // Encoding or store failures are swallowed, so callers get no signal that the write was
        // lost.
        try {
            storage?.putString(
                getStorageKey("$KEY_MESSAGES_PREFIX$conversationId"),
                json.encodeToString(ListSerializer(ChatMessage.serializer()), messages),
            )
        } catch (_: Exception) {
        }
    }

    override suspend fun updateDeliveryStatus(
        messageId: String,
        status: MessageDeliveryStatus,
    ) = Unit

    override suspend fun updateReactions(
        messageId: String,
        reactions: Map<String, List<String>>,
    ) = Unit

    override suspend fun deleteMessage(
        conversationId: String,
        messageId: String,
    ) {
        val current = loadMessages(conversationId).toMutableList()
        // The store is rewritten only when a message with that id was actually removed.
        if (current.removeAll { it.id == messageId }) {
            saveAll(conversationId, current)
        }
    }

    override suspend fun clearMessages(conversationId: String) {
        try {
            storage?.putString(getStorageKey("$KEY_MESSAGES_PREFIX$conversationId"), "")
        } catch (_: Exception) {
        }
    }

    override suspend fun searchMessages(query: String): List<SearchMessageResult> = emptyList()

    override suspend fun searchInConversation(
        conversationId: String,
        query: String,
    ): List<ChatMessage> {
        val normalizedQuery = query.trim()
        // After trimming, a query under two characters such as " a " returns nothing; longer ones
        // match case-insensitively anywhere in the body.
        if (normalizedQuery.length < 2) return emptyList()
        return loadMessages(conversationId).filter {
            it.body.contains(normalizedQuery, ignoreCase = true)
        }
    }

    override fun isMigrated(): Boolean {
        return storage?.getBoolean(getStorageKey(KEY_MIGRATED), false) ?: false
    }

    override fun setMigrated(migrated: Boolean) {
        storage?.putBoolean(getStorageKey(KEY_MIGRATED), migrated)
    }
}
