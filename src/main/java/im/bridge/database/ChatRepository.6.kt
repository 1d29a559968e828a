package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppMuc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatRepository (
    private val scope: CoroutineScope,
    private val _conversations: MutableStateFlow<List<ChatConversation>>,
    private val _savedContacts: MutableStateFlow<List<SavedContact>>,
    private val _drafts: MutableStateFlow<Map<String, String>>,
    private val storage: PlatformSettingsStorage?
) {

    private var draftsLoaded = false
    private var xmppClient: XmppClient? = null

    fun markConversationMessagesAsRead(conversationId: String, userJid: String) {
        val state = getOrCreateChatMessages(conversationId)
        var changed = false
        var lastReadMessageId: String? = null
        // lastReadMessageId ends as the last incoming unread message in list order, which is the
        // one the read marker points at.
        state.value = state.value.map { message ->
            if (message.isIncoming && message.status != MessageDeliveryStatus.READ) {
                changed = true
                lastReadMessageId = message.id
                message.copy(status = MessageDeliveryStatus.READ)
            } else {
                message
            }
        }
        if (changed) {
            persistMessages(conversationId)
            markAsRead(conversationId)
            val conv = _conversations.value.firstOrNull { it.id == conversationId }
            val remoteJid = conv?.contactJid
            val client = xmppClient
            // Read markers go only to real contact JIDs: one with an '@', not ending in "@bridge",
            // and not a group-chat room.
            if (client != null && remoteJid != null && lastReadMessageId != null
                && remoteJid.contains("@") && !remoteJid.endsWith("@bridge")
                && !XmppMuc.isRoomJid(remoteJid)
            ) {
                // The id is read after the launch; it is always non-null here because the check
                // above passed.
                scope.launch { client.sendReadMarker(remoteJid, lastReadMessageId!!) }
            }
        }
    }

    // --- Profile / Avatar Updates ---

    fun updateAvatarForJid(jid: String, avatarUrl: String) {
        val bare = jid.substringBefore("/").trim().lowercase()
        if (bare.isBlank() || avatarUrl.isBlank()) return
        _conversations.value = _conversations.value.map { conv ->
            if (conv.contactJid.substringBefore("/").lowercase() == bare) {
                conv.copy(avatarUrl = avatarUrl)
            } else {
                conv
            }
        }
        persistConversations()

        _savedContacts.value = _savedContacts.value.map { contact ->
            if (contact.jid.substringBefore("/").lowercase() == bare) {
                contact.copy(avatarUrl = avatarUrl)
            } else {
                contact
            }
        }
        persistContacts()
    }


    // --- Messaging ---
    fun receiveIncomingMessage(
        conversationId: String,
        senderJid: String,
        body: String,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        mediaSize: Long = 0,
        replaceId: String? = null,
        replyId: String? = null,
        messageId: String? = null,
        isEncrypted: Boolean = false,
        quickReplies: List<QuickReply> = emptyList(),
        form: ChatForm? = null,
        fromMarkup: Boolean = false,
        historyTimestamp: Long? = null,
        threadId: String? = null,
        outgoing: Boolean = false
    ) {
        val historyArchive = historyTimestamp != null
        val actualTimestamp = historyTimestamp ?: currentTime()
        val (cleanBody, choices) = if (type == MessageType.TEXT) {
            extractChoices(body, fromMarkup)
        } else {
            Pair(body, emptyList<QuickReply>())
        }

        // distinctBy keeps the first entry, so explicit quickReplies win over choices pulled from
        // the body when values clash; at most 20 are kept.
        val mergedQuickReplies = (quickReplies + choices).distinctBy { it.value }.take(20)

        // An edit of a message already held rewrites it in place and never adds a second entry; if
        // the target is absent, the message is stored as new under replaceId.
        if (!replaceId.isNullOrBlank()) {
            val messages = getOrCreateChatMessages(conversationId)
            if (messages.value.any { it.id == replaceId }) {
                messages.value = messages.value.map {
                    if (it.id == replaceId) it.copy(
                        body = cleanBody,
                        isEdited = true,
                        quickReplies = if (mergedQuickReplies.isNotEmpty()) mergedQuickReplies else it.quickReplies,
                        formData = form ?: it.formData
                    ) else it
                }
                persistMessagesDebounced(conversationId)
                val isActiveChat = getActiveConversationId() == conversationId
                val convRef = _conversations.value.find { it.id == conversationId }
                // An edit bumps the unread count only when it is 0, so repeated edits of one
                // message add at most one unread.
                val shouldIncrement = !isActiveChat && !outgoing
                    && (convRef?.unreadCount ?: 0) == 0
                updateConversationLastMessage(
                    conversationId, markdownPreview(cleanBody), actualTimestamp, shouldIncrement
                )
                return
            }
        }

        // Generated ids look like "in_1000_457" for timestamp 1000.
        val finalId = when {
            !replaceId.isNullOrBlank() -> replaceId
            !messageId.isNullOrBlank() -> messageId
            else -> "in_${actualTimestamp}_${(100..999).random()}"
        }
        val existingMsgs = getOrCreateChatMessages(conversationId).value
        // A repeat id is dropped without persisting or touching the conversation summary.
        if (existingMsgs.any { it.id == finalId }) {
            BridgeLog.d("BridgeRepo", "Duplicate incoming message $finalId ignored")
            return
        }
        val quotePreview = if (!replyId.isNullOrBlank()) quotePreview(conversationId, replyId) else null

        val newMsg = ChatMessage(
            id = finalId,
            conversationId = conversationId,
            senderJid = senderJid,
            body = cleanBody,
            timestamp = actualTimestamp,
            isIncoming = !outgoing,
            status = if (outgoing) MessageDeliveryStatus.SENT else MessageDeliveryStatus.DELIVERED,
            type = type,
            mediaUrl = mediaUrl,
            mediaSize = mediaSize,
            isEncrypted = isEncrypted,
            replyId = replyId,
            quotePreview = quotePreview,
            quickReplies = mergedQuickReplies,
            formData = form,
            threadId = threadId?.takeIf { it.isNotBlank() }
        )

        val messagesState = getOrCreateChatMessages(conversationId)
        // Archive messages can arrive out of order, so they are sorted in by timestamp; live ones
        // are appended.
        messagesState.value = if (historyArchive) {
            (messagesState.value + newMsg).sortedBy { it.timestamp }
        } else {
            messagesState.value + newMsg
        }
        persistMessages(conversationId)


        val lastMsgText = when (type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> markdownPreview(cleanBody).ifBlank { mergedQuickReplies.firstOrNull()?.label ?: "" }
        }

        // An archived message not newer than the current summary must not replace the preview or
        // raise the unread count.
        if (historyArchive) {
            val existingTs = _conversations.value.firstOrNull { it.id == conversationId }?.lastMessageTimestamp ?: 0L
            if (actualTimestamp <= existingTs) return
        }
        val isActiveChat = getActiveConversationId() == conversationId
        updateConversationLastMessage(
            conversationId,
            lastMsgText,
            actualTimestamp,
            !(isActiveChat || outgoing)
        )
    }

    fun quotePreview(conversationId: String, messageId: String): String? {
        val msg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId } ?: return null
        val text = msg.body.replace("\n", " ").trim().let { raw ->
            if (raw.startsWith("aesgcm://") || raw.contains("aesgcm://")) {
                raw.replace(Regex("aesgcm://[^\\s]+"), "").trim()
            } else raw
        }
        if (text.isNotEmpty()) {
            // Quotes are cut to 80 characters.
            return text.take(80)
        }
        return when (msg.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> null
        }
    }

    fun getDraft(conversationId: String): String {
        return storage?.getString(getStorageKey("draft_$conversationId"), "") ?: ""
    }

    /**
     * Returns early when the text is unchanged. Blank text is still written, but the entry is
     * removed from the in-memory map.
     */
    fun setDraft(conversationId: String, text: String) {
        val key = getStorageKey("draft_$conversationId")
        val current = storage?.getString(key, "") ?: ""
        if (current == text) return
        storage?.putString(key, text)
        _drafts.value = if (text.isBlank()) {
            _drafts.value - conversationId
        } else {
            _drafts.value + (conversationId to text)
        }
    }

    /** Returns the drafts map, loading it from storage on first access. */
    fun getDrafts(): StateFlow<Map<String, String>> {
        // Drafts load lazily once; a later conversation is not picked up unless setDraft adds it.
        if (!draftsLoaded) reloadDrafts()
        return _drafts
    }

    private fun reloadDrafts() {
        // The flag is set first, so a failing load is not retried.
        draftsLoaded = true
        // Only conversations currently listed are scanned; drafts stored for other ids are not
        // loaded.
        _drafts.value = _conversations.value.mapNotNull { conv ->
            val draft = getDraft(conv.id)
            if (draft.isNotBlank()) conv.id to draft else null
        }.toMap()
    }

    // --- Scroll position persistence per chat ---

    fun getScrollAnchor(conversationId: String): String? {
        val key = getStorageKey("scroll_anchor_$conversationId")
        return storage?.getString(key, "")?.takeIf { it.isNotBlank() }
    }

    /** Null clears the saved anchor. */
    fun setScrollAnchor(conversationId: String, anchor: String?) {
        val key = getStorageKey("scroll_anchor_$conversationId")
        // An empty string marks "no anchor"; getScrollAnchor maps blank back to null.
        storage?.putString(key, anchor ?: "")
    }

    // --- Selected topic persistence per chat ---

    fun getSelectedTopic(conversationId: String): String? {
        val key = getStorageKey("selected_topic_$conversationId")
        return storage?.getString(key, "")?.takeIf { it.isNotBlank() }
    }

    fun setSelectedTopic(conversationId: String, topicId: String?) {
        val key = getStorageKey("selected_topic_$conversationId")
        // As with the scroll anchor, null is stored as an empty string and read back as null.
        storage?.putString(key, topicId ?: "")
    }

}
