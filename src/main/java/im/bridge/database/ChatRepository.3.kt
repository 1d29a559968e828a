package im.bridge.database

import im.bridge.currentTimeMillis
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatRepository(internal val storage: PlatformSettingsStorage? = null) {
    companion object {
        @Volatile
        var attached: ChatRepository? = null
            private set
    }

    private val json: Json = Json

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    private val _chatTopics = mutableMapOf<String, MutableList<ChatTopic>>()

    private val _deletedTopicIds = mutableMapOf<String, MutableSet<String>>()

    fun createTopic(conversationId: String, title: String): ChatTopic {
        val topic = ChatTopic(
            id = "topic_${currentTimeMillis()}_${(100..999).random()}",
            conversationId = conversationId,
            title = title.trim().ifBlank { "Тема #${(10..99).random()}" },
            createdAt = currentTimeMillis(),
            updatedAt = currentTimeMillis()
        )

        // Remove this topic's ID from deleted list if it was previously deleted
        _deletedTopicIds.getOrPut(conversationId) { loadDeletedTopics(conversationId) }.remove(topic.id)
        // Safe to force-unwrap: the getOrPut just above always fills this key, loading from
        // storage on first use.
        saveDeletedTopics(conversationId, _deletedTopicIds[conversationId]!!)

        // Loads the stored list into the cache first, so the new topic is appended to persisted
        // topics instead of replacing them.
        val list = _chatTopics.getOrPut(conversationId) { loadTopics(conversationId).toMutableList() }
        list.add(topic)
        saveTopics(conversationId, list)
        return topic
    }

    private fun saveTopics(conversationId: String, topics: List<ChatTopic>) {
        try {
            val str = json.encodeToString(kotlinx.serialization.builtins.ListSerializer(ChatTopic.serializer()), topics)
            // With no storage, topics live only in memory. Encoding errors are swallowed.
            storage?.putString("chat_topics_$conversationId", str)
        } catch (_: Exception) {}
    }

    private fun loadTopics(conversationId: String): List<ChatTopic> {
        val str = storage?.getString("chat_topics_$conversationId", "")
        // A missing, blank or undecodable value yields an empty list.
        if (!str.isNullOrBlank()) {
            try {
                return json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(ChatTopic.serializer()), str)
            } catch (_: Exception) {}
        }
        return emptyList()
    }

    private var xmppClient: XmppClient? = null

    /**
     * SupervisorJob keeps one failed delivery from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun sendMessage(
        conversationId: String,
        text: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaSize: Long = 0,
        senderJid: String? = null,
        replyToId: String? = null,
        onPacketSent: ((ByteArray) -> Unit)? = null,
        threadId: String? = null,
    ) {
        val trimmed = text.trim()
        // Blank text sends nothing, even for media types.
        if (trimmed.isEmpty()) return
        val now = currentTime()
        // Two messages in the same millisecond share an id with a 1-in-900 chance.
        val msgId = "msg_${now}_${(100..999).random()}"
        // Sender order: explicit non-blank JID, then the stored user JID, then "me@bridge".
        val sender = senderJid?.takeIf { it.isNotBlank() } ?: storage?.getString("cfg_user_jid", "")?.trim().orEmpty().ifBlank { "me@bridge" }
        val msg = ChatMessage(
            id           = msgId,
            conversationId = conversationId,
            senderJid    = sender,
            text         = trimmed,
            timestamp    = now,
            isIncoming   = false,
            status       = MessageDeliveryStatus.SENDING,
            type         = type,
            mediaUrl     = mediaUrl,
            mediaSize    = mediaSize,
            replyToId    = replyToId?.takeIf { it.isNotBlank() },
            replyToPreview = replyToId?.takeIf { it.isNotBlank() }?.let { quotePreview(conversationId, it) },
            threadId     = threadId?.takeIf { it.isNotBlank() },
        )
        val flow = getOrCreateChatMessages(conversationId)
        // Assigning a new list rather than mutating the old one lets the StateFlow see a changed
        // value and emit it.
        flow.value = flow.value + msg
        persistMessages(conversationId)
        val lastPreview = when (type) {
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE  -> "📄 Документ"
            else              -> trimmed
        }
        updateConversationLastMessage(conversationId, lastPreview, now)

        // Encode and hand the packet to the callback
        try {
            // If encoding fails, the callback is skipped but the message stays stored and listed.
            val jsonBytes = json.encodeToString(ChatMessage.serializer(), msg).encodeToByteArray()
            onPacketSent?.invoke(jsonBytes)
        } catch (_: Exception) {}

        // Determine if this is a real XMPP message or local-only.
        // Contacts whose JID ends in @bridge are local-only.
        val conv = _conversations.value.find { it.id == conversationId }
        val contactJid = conv?.contactJid
        // A missing JID, one without "@", or one ending in "@bridge" stays local.
        val isRealXmppContact = contactJid != null &&
                contactJid.contains("@") &&
                !contactJid.endsWith("@bridge")
        if (xmppClient != null && isRealXmppContact) {
            // Hand the message to the background delivery
            scope.launch { deliverPending(conversationId, msgId) }
        } else {
            // Local-only: mark as sent after a short delay
            scope.launch {
                delay(300)
                updateMessageStatus(conversationId, msgId, MessageDeliveryStatus.SENT)
            }
        }
    }

    /** Whether an outgoing message that is still being sent can be retried. */
    private fun isRetryable(m: ChatMessage): Boolean {
        if (m.isIncoming || m.status != MessageDeliveryStatus.SENDING) return false
        // Ids with these prefixes are never retried, whatever their type.
        if (m.id.startsWith("form_") || m.id.startsWith("call_")) return false
        if (m.type == MessageType.CALL_LOG) return false
        return when {
            m.type == MessageType.TEXT -> true
            // Media is retryable only with a remote http(s) URL. Any other media URL is not.
            m.mediaUrl?.startsWith("http://") == true -> true
            m.mediaUrl?.startsWith("https://") == true -> true
            else -> false
        }
    }

}
