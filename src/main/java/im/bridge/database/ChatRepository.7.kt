package im.bridge.database

import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppMuc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatRepository(
    private val storage: PlatformSettingsStorage?,
    private val scope: CoroutineScope
) {
    private var xmppClient: XmppClient? = null
    private var currentUserJid: String = ""

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    /** Заглушить чат на время (до [untilMs]). */
    fun setMuted(conversationId: String, untilMs: Long) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(isMuted = false, mutedUntil = untilMs) else it
        }
        persistConversations()
    }

    /** Закрепить / открепить чат. */
    fun setPinned(conversationId: String, pinned: Boolean) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(isPinned = pinned) else it
        }
        persistConversations()
    }

    /** Перенести чат в архив / вернуть в общий список. */
    fun setArchived(conversationId: String, archived: Boolean) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) {
                it.copy(
                    isArchived = archived,
                    // В архиве чат не остаётся закреплённым.
                    isPinned = if (archived) false else it.isPinned
                )
            } else it
        }
        persistConversations()
    }

    /** Передавать ли собеседнику событие «печатает…» (настройка, по умолчанию вкл). */
    fun isTypingIndicatorEnabled(): Boolean = storage?.getBoolean("cfg_send_typing", true) ?: true

    // ─── Интерактивные macro-формы (XEP-0004) ────────────────────────────────
    // Форма приходит как [ChatMessage] с `formData != null`. Ответ — [answerFormChoice]:
    // он уходит отправителю формы через [xmppClient].

    /**
     * Отвечает на macro-форму нажатием кнопки с выбранным пунктом [label] и пишет об
     * этом в чат (как обычный свой ответ).
     */
    fun answerFormChoice(conversationId: String, messageId: String, label: String, answer: String) {
        val flow = getOrCreateChatMessages(conversationId)
        // A missing message or one without formData is ignored, and nothing is written or
        // persisted.
        val original = flow.value.find { it.id == messageId } ?: return
        val formData = original.formData ?: return

        // A blank label falls back to the raw answer, which is also what the chat list shows.
        val displayText = label.ifBlank { answer }
        val now = currentTime()
        // Example: at now = 1700000000000 this gives an id such as "form_1700000000000_417".
        val replyId = "form_${now}_${(100..999).random()}"
        val reply = ChatMessage(
            id = replyId,
            conversationId = conversationId,
            senderJid = currentUserJid.ifBlank { "me@bridge" },
            text = displayText,
            timestamp = now,
            isIncoming = false,
            deliveryStatus = MessageDeliveryStatus.SENDING
        )
        // Отмечаем сообщение ответом и добавляем свой ответ в чат.
        flow.value = flow.value.map {
            if (it.id == messageId) it.copy(answer = answer) else it
        } + reply
        persistMessages(conversationId)
        updateConversationLastMessage(conversationId, displayText, now)

        val contactJid = _conversations.value.find { it.id == conversationId }?.contactJid
        val client = xmppClient
        if (client != null && contactJid != null) {
            // Sending runs in scope, so this method returns before delivery is known and the reply
            // is left in SENDING here.
            scope.launch { client.sendFormChoice(contactJid, formData, answer, this@ChatRepository, replyId) }
        } else {
            // Without a client or a contact JID, the reply is marked FAILED at once and nothing is
            // sent.
            updateMessageDeliveryStatusById(replyId, MessageDeliveryStatus.FAILED)
        }
    }

    /** Запоминает нажатие кнопки интерактивного сообщения. */
    fun answerQuickReply(conversationId: String, messageId: String, value: String) {
        val flow = getOrCreateChatMessages(conversationId)
        // An unknown messageId returns before persisting, so the stored messages stay untouched.
        if (flow.value.none { it.id == messageId }) return
        flow.value = flow.value.map { if (it.id == messageId) it.copy(answer = value) else it }
        persistMessages(conversationId)
    }

    /**
     * Записать в локальную ленту чата событие о звонке ([isIncoming] — входящий,
     * иначе исходящий). Адрес без `@` пропускается.
     */
    fun addCallLog(peerJid: String, body: String, isIncoming: Boolean) {
        // Ресурс после «/» отбрасывается.
        val resolvedPeer = peerJid.substringBefore("/").trim()
            .takeIf { "@" in it } ?: return
        val conversation = getOrCreateConversation(resolvedPeer)
        val now = currentTime()
        val msg = ChatMessage(
            id = "call_${now}_${(100..999).random()}",
            conversationId = conversation.id,
            senderJid = if (isIncoming) resolvedPeer else currentUserJid.ifBlank { "me@bridge" },
            text = body,
            timestamp = now,
            isIncoming = isIncoming,
            deliveryStatus = MessageDeliveryStatus.READ,
            messageType = MessageType.CALL_LOG
        )
        val flow = getOrCreateChatMessages(conversation.id)
        flow.value = flow.value + msg
        persistMessages(conversation.id)
        // В списке диалогов — кратко, без длительности/даты.
        updateConversationLastMessage(conversation.id, "📞 " + body.substringBefore(" · "), now)
    }

    fun getOrCreateConversation(jid: String, name: String = ""): ChatConversation {
        // Example: " Alice@Host/res " becomes "alice@host". Stored JIDs are compared the same way,
        // without the resource and in lower case.
        val jidNorm = jid.trim().substringBefore("/").lowercase()
        // This runs before the lookup, so even an existing conversation is taken off the deleted
        // list.
        removeDeletedChatJid(jidNorm)
        val existing = _conversations.value.find {
            it.contactJid.substringBefore("/").lowercase() == jidNorm
        }
        if (existing != null) return existing
        // With no name, "alice@host" is shown as "Alice".
        val displayName = name.ifBlank {
            jidNorm.substringBefore("@").replaceFirstChar { it.uppercase() }
        }
        addSavedContact(jidNorm, displayName)
        return createConversation(displayName, jidNorm)
    }

    fun createConversation(name: String, jid: String): ChatConversation {

        val timestamp = currentTime()
        val conv = ChatConversation(
            id = "c_$timestamp",
            contactJid = jid.ifEmpty { "${name.lowercase().replace(" ", "")}@bridge" },
            displayName = name.ifEmpty { "Новый контакт" },
            lastMessage = "Чат создан",
            lastMessageTime = timestamp,
            unreadCount = 0
        )
        removeDeletedChatJid(conv.contactJid)
        addSavedContact(conv.contactJid, conv.displayName)

        // New conversations go to the front of the list.
        _conversations.value = listOf(conv) + _conversations.value
        persistConversations()
        // This replaces any messages already held under this id with an empty list.
        getOrCreateChatMessages(conv.id).value = emptyList()
        persistMessages(conv.id)
        return conv
    }

    fun markAsRead(conversationId: String) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(unreadCount = 0) else it
        }
        persistConversations()
    }

    /** Применить полученный аватар к диалогу. */
    fun updateAvatar(conversationId: String, avatarUrl: String?) {
        _conversations.value = _conversations.value.map {
            if (it.id == conversationId) it.copy(avatarUrl = avatarUrl) else it
        }
        persistConversations()
    }

    // ── Группы (MUC) ────────────────────────────────────────────────────────

    /** Мой бар-JID в MUC (`ownNick@mucDomain`) в нижнем регистре; пусто без клиента. */
    private fun myBareJid(): String = xmppClient?.let { "${it.ownNick}@${it.mucDomain}" }.orEmpty().lowercase()

    /** Диалог-группа по JID комнаты, либо null. */
    private fun groupByRoom(room: String): ChatConversation? =
        _conversations.value.find { it.contactJid.equals(room, ignoreCase = true) }

    /** Реальная XEP-0045 группа: JID диалога — JID комнаты. */
    fun isRealGroup(conv: ChatConversation?): Boolean =
        conv != null && XmppMuc.isRoomJid(conv.contactJid)

    /** Права владельца: владелец группы — это я. */
    fun canManageGroup(conv: ChatConversation?): Boolean =
        conv != null && isRealGroup(conv) &&
            !conv.groupOwner.isBlank() && conv.groupOwner.equals(myBareJid(), ignoreCase = true)

    /**
     * Перезайти во все известные MUC-комнаты и обновить список участников (XEP-0045).
     */
    internal suspend fun joinAllRooms() {
        // Without a client no room is joined.
        val client = xmppClient ?: return
        // Iterates a copy taken before any room is joined, so conversations added during the loop
        // are skipped.
        for (conv in _conversations.value.toList()) {
            if (XmppMuc.isRoomJid(conv.contactJid)) {
                // Joins the room before refreshing its members.
                client.joinRoom(conv.contactJid)
                refreshGroupMembers(conv.contactJid)
            }
        }
    }
}
