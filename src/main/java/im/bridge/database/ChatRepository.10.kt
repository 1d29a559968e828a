package im.bridge.database

import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.flow.MutableStateFlow

class ChatRepository(private val storage: PlatformSettingsStorage?) {
    private var xmppClient: XmppClient? = null
    private var currentUserJid: String = ""

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    private val _messagesByChat = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()

    suspend fun leaveGroup(conversationId: String) {
        val client = xmppClient
        val conv = _conversations.value.find { it.id == conversationId } ?: return
        // When there is no client or the chat is not a real room, there is nothing to leave on the
        // server, so only the local copy is deleted.
        if (client == null || !isRealGroup(conv)) {
            deleteConversation(conversationId)
            return
        }
        // Снимаем affiliation (best effort), выходим из комнаты, затем удаляем локально
        try { client.setRoomAffiliation(conv.contactJid, myBareJid(), "none") } catch (e: Exception) {}
        client.leaveRoom(conv.contactJid)
        deleteConversation(conversationId)
    }

    suspend fun deleteGroupForEveryone(conversationId: String): Boolean {
        val client = xmppClient ?: return false
        val conv = _conversations.value.find { it.id == conversationId } ?: return false
        val ok = client.destroyRoom(conv.contactJid, "Группа удалена владельцем")
        // If the server refuses to destroy the room, the local conversation is kept.
        if (!ok) return false
        deleteConversation(conversationId)
        return true
    }

    fun createGroupConversation(name: String, groupJid: String, initialMembers: List<String> = emptyList()): ChatConversation {
        val now = currentTime()
        val id = "group_$now"
        // The creator is always added to the member list. Blank entries are dropped, so an empty
        // currentUserJid adds no member, and distinct keeps a JID that appears twice to one entry.
        val members = (initialMembers + currentUserJid).distinct().filter { it.isNotBlank() }
        val conv = ChatConversation(
            id = id,
            contactJid = groupJid,
            name = name.ifEmpty { "Группа" },
            lastMessage = "Группа создана",
            timestamp = now,
            unreadCount = 0,
            isGroup = true,
            groupMembers = members
        )
        _conversations.value = listOf(conv) + _conversations.value
        persistConversations()
        // Пустая инициализация сообщений
        getOrCreateChatMessages(id).value = emptyList()
        persistMessages(id)
        return conv
    }

    fun addGroupMember(conversationId: String, memberJid: String) {
        // Members are stored trimmed and lowercased, so " A@x " and "a@x" count as the same member
        // and are not added twice.
        val member = memberJid.trim().lowercase()
        if (member.isBlank()) return
        val current = _conversations.value
        val conv = current.find { it.id == conversationId } ?: return
        if (member !in conv.groupMembers) {
            val updated = conv.copy(groupMembers = conv.groupMembers + member)
            _conversations.value = current.map { if (it.id == conversationId) updated else it }
            persistConversations()
        }
    }

    fun renameConversation(conversationId: String, newName: String) {
        val trimmed = newName.trim()
        // A blank or whitespace-only name leaves the conversation unchanged.
        if (trimmed.isEmpty()) return
        _conversations.value = _conversations.value.map { c ->
            if (c.id == conversationId) c.copy(name = trimmed) else c
        }
        persistConversations()
    }

    fun deleteConversation(conversationId: String) {
        val conv = _conversations.value.find { it.id == conversationId }
        if (conv != null) {
            // The JID is recorded in the same trimmed, lowercase form before the conversation is
            // removed. This runs only when the conversation exists.
            addDeletedChatJid(conv.contactJid.trim().lowercase())
        }
        _conversations.value = _conversations.value.filter { it.id != conversationId }
        _messagesByChat.remove(conversationId)
        persistConversations()
        // The stored messages are overwritten with an empty string rather than having the key
        // removed.
        storage?.putString(getStorageKey("db_messages_v1_$conversationId"), "")
    }

    private fun updateConversationLastMessage(
        conversationId: String,
        lastMsg: String,
        timestamp: Long,
        incrementUnread: Boolean = false,
    ) {
        val current = _conversations.value
        val conv = current.find { it.id == conversationId } ?: return
        val updated = conv.copy(
            lastMessage = lastMsg,
            timestamp = timestamp,
            unreadCount = if (incrementUnread) conv.unreadCount + 1 else conv.unreadCount
        )
        // Перемещаем обновленный чат в начало списка
        _conversations.value = listOf(updated) + current.filter { it.id != conversationId }
        persistConversations()
    }

    internal fun markEncrypted(conversationId: String, msgId: String) {
        val flow = _messagesByChat[conversationId] ?: return
        flow.value = flow.value.map { m ->
            if (m.id == msgId) m.copy(isEncrypted = true) else m
        }
    }

    internal fun updateMessageStatus(
        conversationId: String,
        msgId: String,
        newStatus: MessageDeliveryStatus,
        failReason: String? = null,
    ) {
        val flow = _messagesByChat[conversationId] ?: return
        flow.value = flow.value.map { m ->
            if (m.id == msgId) {
                // Причина ошибки сохраняется только для неудачной доставки
                m.copy(
                    status = newStatus,
                    failReason = if (newStatus == MessageDeliveryStatus.FAILED) failReason else null
                )
            } else m
        }
        persistMessages(conversationId)
    }

    fun deleteMessage(conversationId: String, messageId: String) {
        val flow = getOrCreateChatMessages(conversationId)
        val remaining = flow.value.filter { it.id != messageId }
        flow.value = remaining
        persistMessages(conversationId)
        // Превью последнего оставшегося сообщения для списка чатов
        val last = remaining.lastOrNull()
        val preview = if (last == null) "" else when (last.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            MessageType.TEXT -> last.body
            else -> last.body
        }
        // With no messages left, the preview is empty and the timestamp falls back to the current
        // time. Either way the chat moves to the top of the list and its unread count stays the
        // same.
        updateConversationLastMessage(conversationId, preview, last?.timestamp ?: currentTime())
    }

}
