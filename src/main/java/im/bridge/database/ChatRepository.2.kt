package im.bridge.database

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ChatRepository(
    private val storage: PlatformSettingsStorage? = null
) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        fun getAttached(): ChatRepository? = attached
    }

    // ——— Fields ———

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    // Messages per chat: conversationId -> StateFlow<List<ChatMessage>>
    private val _messagesByChat = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()

    // Debounced persistence to avoid synchronous + frequent disk writes on main thread (ANR prevention)
    // Persist work runs off the main dispatcher; it writes to storage after a short delay.
    private val persistDispatcher: CoroutineDispatcher = Dispatchers.Default

    // Storage keys that already have a pending write.
    private val persistScheduled = mutableSetOf<String>()

    // Topics per conversation and the ids of topics the user deleted.
    private val _chatTopics = mutableMapOf<String, MutableList<ChatTopic>>()
    private val _deletedTopicIds = mutableMapOf<String, MutableSet<String>>()


    // Loads conversations from storage, dropping the demo chats.
    private fun loadConversations() {
        loadContacts()
        val raw = storage?.getString(getStorageKey("db_conversations_v1"), "")?.trim()
        if (!raw.isNullOrEmpty()) {
            try {
                val decoded = json.decodeFromString(ListSerializer(ChatConversation.serializer()), raw)
                    .filterNot { c -> listOf("1", "2", "3", "4").contains(c.id) || listOf("Арсений", "Middle-earth Ultima Group", "Системный администратор", "Поддержка Bridge").contains(c.displayName) }
                _conversations.value = decoded
                // Writes back right away so the filtered chats are also gone from storage.
                persistConversations()
                return
            } catch (e: Exception) { /* fallthrough to defaults */ }
        }
        // Unreadable or empty data resets to no chats and overwrites the stored value.
        _conversations.value = emptyList()
        persistConversations()
    }

    fun clearDemoChats() {
        val cur = _conversations.value.filterNot { c -> listOf("1", "2", "3", "4").contains(c.id) || listOf("Арсений", "Middle-earth Ultima Group", "Системный администратор", "Поддержка Bridge").contains(c.displayName) }
        _conversations.value = cur
        persistConversations()
    }

    // ——— Persistence helpers ———
    private fun persistConversations() {
        try {
            val list = _conversations.value
            val encoded = json.encodeToString(ListSerializer(ChatConversation.serializer()), list)
            storage?.putString(getStorageKey("db_conversations_v1"), encoded)
        } catch (_: Exception) {}
    }

    /**
     * Forwards to persistMessages with a longer default wait of 1000 ms.
     */
    private fun persistMessagesDebounced(conversationId: String, delayMs: Long = 1000L) {
        // persistMessages already debounces and writes in the background
        persistMessages(conversationId, delayMs)
    }

    private fun persistMessages(conversationId: String, delayMs: Long = 300L) {
        val key = getStorageKey("db_messages_v1_${conversationId}")
        scope.launch(persistDispatcher) {
            // Only one write per storage key is pending at a time, so repeat calls inside the
            // delay are dropped. The pending write reads the messages after the delay, so changes
            // made meanwhile are still saved.
            if (!persistScheduled.add(key)) return@launch     // already scheduled
            delay(delayMs)
            persistScheduled.remove(key)
            // Nothing is written for a chat whose message flow was never created in memory.
            val msgs = _messagesByChat[conversationId]?.value ?: return@launch
            try {
                storage?.putString(key, json.encodeToString(ListSerializer(ChatMessage.serializer()), msgs))
            } catch (_: Exception) {}
        }
    }

    private fun loadMessagesForChat(conversationId: String): List<ChatMessage> {
        val raw = storage?.getString(getStorageKey("db_messages_v1_${conversationId}"), "")?.trim()
        if (!raw.isNullOrEmpty()) {
            try {
                val loaded = json.decodeFromString(ListSerializer(ChatMessage.serializer()), raw)
                // An empty decoded list is treated the same as missing data.
                if (loaded.isNotEmpty()) return loaded
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    fun searchAllMessages(query: String): List<SearchMessageResult> {
        val q = query.trim()
        // Queries shorter than 2 chars after trimming return nothing.
        if (q.length < 2) return emptyList()
        val out = mutableListOf<SearchMessageResult>()
        _conversations.value.forEach { convo ->
            val msgs = _messagesByChat[convo.id]?.value ?: loadMessagesForChat(convo.id)
            msgs.forEach { msg ->
                if (msg.body.contains(q, ignoreCase = true)) {
                    out.add(SearchMessageResult(convo.id, convo.displayName, msg, makeSnippet(msg.body, q)))
                }
            }
        }
        // Newest messages come first.
        return out.sortedByDescending { result -> result.message.timestamp }
    }

    fun searchInConversation(conversationId: String, query: String): List<ChatMessage> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        val msgs = _messagesByChat[conversationId]?.value ?: loadMessagesForChat(conversationId)
        return msgs.filter { it.body.contains(q, ignoreCase = true) }
    }

    private fun makeSnippet(text: String, query: String, maxLen: Int = 90): String {
        val idx = text.indexOf(query, ignoreCase = true)
        // With no match, this returns the first maxLen chars with no ellipsis.
        if (idx == -1) return text.take(maxLen)
        // The window runs 25 chars before the match and 45 after it. With a match at index 40, a
        // 5-char query and 200 chars of text, this takes chars 15 to 90 and adds "…" on both
        // sides.
        val start = (idx - 25).coerceAtLeast(0)
        val end = (idx + query.length + 45).coerceAtMost(text.length)
        return buildString {
            if (start > 0) append("…")
            append(text.substring(start, end).replace("\n", " ").trim())
            if (end < text.length) append("…")
        }
    }

    private fun initDefaultChats() {
        _conversations.value = emptyList()
    }

    fun getOrCreateChatMessages(conversationId: String): MutableStateFlow<List<ChatMessage>> {
        // The first call loads from storage. Later calls return the same flow, so every collector
        // sees the same updates.
        return _messagesByChat.getOrPut(conversationId) {
            MutableStateFlow(loadMessagesForChat(conversationId))
        }
    }

    // Expose a StateFlow of messages for UI collection (so UI updates reactively)
    fun getMessagesFlow(conversationId: String): StateFlow<List<ChatMessage>> {
        return getOrCreateChatMessages(conversationId).asStateFlow()
    }

    // ——— Topic support ———

    private fun loadDeletedTopics(conversationId: String): MutableSet<String> {
        val raw = storage?.getString("chat_deleted_topics_$conversationId", "")?.takeIf { it.isNotBlank() }
        if (raw != null) {
            try {
                return json.decodeFromString(ListSerializer(String.serializer()), raw).toMutableSet()
            } catch (_: Exception) {}
        }
        return mutableSetOf()
    }

    private fun saveDeletedTopics(conversationId: String, set: Set<String>) {
        try {
            val arr = json.encodeToString(ListSerializer(String.serializer()), set.toList())
            storage?.putString("chat_deleted_topics_$conversationId", arr)
        } catch (_: Exception) {}
    }

    fun getTopicsForConversation(conversationId: String): List<ChatTopic> {
        val deleted = _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }

        // Автообнаружение: добавить ChatTopic для каждого уникального threadId
        // из сообщений, если его нет в списке и он не удалён.
        val msgs = _messagesByChat.getOrPut(conversationId) { MutableStateFlow(loadMessagesForChat(conversationId)) }.value
        // Each distinct threadId found in messages becomes a topic titled with its own id. Added
        // topics stay in memory and are not saved here.
        for (tid in msgs.mapNotNull { it.threadId }.distinct()) {
            if (tid !in deleted && stored.none { it.id == tid }) {
                stored.add(ChatTopic(id = tid, conversationId = conversationId, title = tid))
            }
        }
        // Deleted ids are hidden even if they are still in the stored list.
        return stored.filter { it.id !in deleted }
    }

    fun deleteTopic(conversationId: String, topicId: String) {
        // 1. Добавить в deleted-set
        val deleted = _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }
        // The id is recorded as deleted and saved first. Messages still on disk keep their
        // threadId, and this set is what stops getTopicsForConversation from adding the topic
        // back.
        deleted.add(topicId)
        saveDeletedTopics(conversationId, deleted)

        // 2. Удалить из _chatTopics[conversationId]
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        stored.removeAll { it.id == topicId }
        saveTopics(conversationId, stored)

        // 3. Удалить сообщения этого топика из MutableStateFlow и сохранить
        val msgsFlow = _messagesByChat[conversationId]
        // Only messages already held in memory are filtered. Those in storage for an unloaded chat
        // stay, hidden by the deleted set.
        if (msgsFlow != null) {
            msgsFlow.value = msgsFlow.value.filter { it.threadId != topicId }
            persistMessages(conversationId)
        }

        // 4. Очистить scrollAnchor и selectedTopic
        setScrollAnchor("$conversationId#$topicId", null)
        if (getSelectedTopic(conversationId) == topicId) setSelectedTopic(conversationId, null)
    }

    fun renameTopic(conversationId: String, topicId: String, newTitle: String) {
        val stored = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        val idx = stored.indexOfFirst { it.id == topicId }
        if (idx >= 0) {
            val old = stored[idx]
            // The title is trimmed, and a blank title keeps the old one. Unknown topic ids are
            // ignored.
            stored[idx] = old.copy(title = newTitle.trim().ifBlank { old.title })
            saveTopics(conversationId, stored)
        }
    }

}
