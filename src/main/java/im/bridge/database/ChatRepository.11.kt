package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ChatRepository(
    var mediaPicker: PlatformMediaPicker? = null,
    val storage: PlatformSettingsStorage? = null,
    private var xmppClient: XmppClient? = null
) {
    /**
     * Unknown keys are ignored so archives that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private var currentUserJid: String? = null

    fun editMessage(conversationId: String, messageId: String, newText: String) {
        val trimmed = newText.trim()
        // An edit that trims to nothing is ignored and never clears the original text.
        if (trimmed.isEmpty()) return
        val msgs = getOrCreateChatMessages(conversationId)
        val target = msgs.value.firstOrNull { it.id == messageId } ?: return
        msgs.value = msgs.value.map {
            if (it.id == messageId) it.copy(body = trimmed, edited = true) else it
        }
        persistMessages(conversationId)
        // The conversation preview follows only the newest message, so editing an older one leaves
        // it unchanged.
        if (msgs.value.lastOrNull()?.id == messageId) {
            updateConversationLastMessage(conversationId, trimmed, target.timestamp)
        }
        val recipientJid = _conversations.value.firstOrNull { it.id == conversationId }?.contactJid
        val client = xmppClient
        // JIDs without "@" or ending in "@bridge" are local-only placeholders such as "me@bridge",
        // so the edit stays on this device and nothing is sent.
        if (client != null && recipientJid != null && recipientJid.contains("@") && !recipientJid.endsWith("@bridge")) {
            scope.launch {
                val editId = "edit_${currentTime()}_${(100..999).random()}"
                // Correction sent under a new id, referencing the original message
                client.sendMessage(
                    toJid = recipientJid,
                    body = trimmed,
                    id = editId,
                    replaceId = messageId
                )
            }
        }
    }

    /**
     * Forward a message from one chat to another. Local media attachments are re-sent
     * through the media picker when one is available; everything else is forwarded as text.
     */
    fun forwardMessage(targetConversationId: String, sourceMessage: ChatMessage, senderJid: String? = null) {
        val mediaUrl = sourceMessage.mediaUrl?.takeIf {
            it.isNotBlank() && !it.startsWith("http://") && !it.startsWith("https://") && !it.startsWith("aesgcm://")
        }

        val picker = mediaPicker
        if (mediaUrl != null && picker != null && sourceMessage.type in MEDIA_TYPES) {
            scope.launch {
                try {
                    val data = picker.readFileBytes(mediaUrl)
                    // A null or zero-length read falls back to text rather than sending an empty
                    // attachment.
                    if (data == null || data.isEmpty()) {
                        forwardAsText(targetConversationId, sourceMessage, senderJid)
                        return@launch
                    }
                    sendMessage(targetConversationId, sourceMessage.body, sourceMessage.type, mediaUrl, data.size.toLong())
                } catch (_: Exception) {
                    forwardAsText(targetConversationId, sourceMessage, senderJid)
                }
            }
            // Return here so the text fallback runs only from inside the coroutine, when reading
            // the file fails or yields no bytes.
            return
        }

        forwardAsText(targetConversationId, sourceMessage, senderJid)
    }

    private fun forwardAsText(targetConversationId: String, sourceMessage: ChatMessage, senderJid: String?) {
        val now = currentTime()
        val forwarded = ChatMessage(
            id = "fwd_${now}_${(100..999).random()}",
            conversationId = targetConversationId,
            from = senderJid?.takeIf { it.isNotBlank() }
                ?: storage?.getString("cfg_user_jid", "")?.trim()?.takeIf { it.isNotBlank() }
                ?: "me@bridge",
            body = sourceMessage.body,
            timestamp = now,
            isIncoming = false,
            status = MessageDeliveryStatus.SENT,
            type = sourceMessage.type,
            mediaUrl = sourceMessage.mediaUrl,
            mediaSize = sourceMessage.mediaSize,
            isEncrypted = sourceMessage.isEncrypted,
            edited = false,
            forwarded = true
        )
        val msgs = getOrCreateChatMessages(targetConversationId)
        msgs.value = msgs.value + forwarded
        persistMessages(targetConversationId)
        // Media messages show a type label in the list instead of their caption.
        val preview = when (forwarded.type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            MessageType.FILE -> "📄 Документ"
            else -> forwarded.body
        }
        updateConversationLastMessage(targetConversationId, preview, now)

        val contactJid = _conversations.value.firstOrNull { it.id == targetConversationId }?.contactJid
        val client = xmppClient
        if (client != null && contactJid != null && contactJid.contains("@") && !contactJid.endsWith("@bridge")) {
            scope.launch {
                client.sendMessage(
                    toJid = contactJid,
                    body = forwarded.body,
                    id = forwarded.id,
                    replaceId = null
                )
            }
        }
    }

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())
    /**
     * SupervisorJob keeps one failed send from cancelling the other launched sends.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _savedContacts = MutableStateFlow<List<SavedContact>>(emptyList())

    fun exportBackupArchive(): String {
        val convos = _conversations.value
        // A linked map keeps messages in the same order as the conversation list.
        val messagesMap = linkedMapOf<String, List<ChatMessage>>()
        convos.forEach { convo ->
            val msgs = getOrCreateChatMessages(convo.id).value
            messagesMap[convo.id] = msgs
        }
        val archive = ChatBackupArchive(
            version = 1,
            exportedAt = currentTime(),
            selfJid = currentUserJid,
            conversations = convos,
            messagesByConversation = messagesMap,
            savedContacts = _savedContacts.value
        )
        return json.encodeToString(ChatBackupArchive.serializer(), archive)
    }

    fun importBackupArchive(archiveJson: String): Int {
        return try {
            val archive = json.decodeFromString(
                ChatBackupArchive.serializer(),
                archiveJson
            )
            // An archive with no conversations and no contacts restores nothing and returns 0,
            // even if it carries messages.
            if (archive.conversations.isEmpty() && archive.savedContacts.isEmpty()) return 0

            if (archive.savedContacts.isNotEmpty()) {
                val currentContacts = _savedContacts.value.toMutableList()
                archive.savedContacts.forEach { imported ->
                    val idx = currentContacts.indexOfFirst { it.jid.equals(imported.jid, ignoreCase = true) }
                    if (idx >= 0) {
                        val existing = currentContacts[idx]
                        currentContacts[idx] = existing.copy(
                            displayName = imported.displayName.ifBlank { existing.displayName }
                        )
                    } else {
                        currentContacts += imported
                    }
                }
                _savedContacts.value = currentContacts
                persistContacts()
            }

            val currentConvos = _conversations.value.toMutableList()
            archive.conversations.forEach { convo ->
                val idx = currentConvos.indexOfFirst {
                    // Conversations match on the bare JID, the part before "/", ignoring case. For
                    // example, a@x/phone matches A@X.
                    it.contactJid.substringBefore("/").equals(convo.contactJid.substringBefore("/"), ignoreCase = true)
                }
                if (idx >= 0) {
                    val existing = currentConvos[idx]
                    currentConvos[idx] = existing.copy(
                        displayName = convo.displayName.ifBlank { existing.displayName },
                        lastMessageBody = convo.lastMessageBody.ifBlank { existing.lastMessageBody },
                        lastMessageTimestamp = maxOf(existing.lastMessageTimestamp, convo.lastMessageTimestamp)
                    )
                } else {
                    currentConvos += convo
                }
            }
            _conversations.value = currentConvos
            persistConversations()

            archive.messagesByConversation.forEach { (conversationId, msgs) ->
                if (msgs.isEmpty()) return@forEach
                val target = getOrCreateChatMessages(conversationId)
                val current = target.value
                val seen = current.associateBy { it.id }.toMutableMap()
                // On a duplicate id the archived copy replaces the local one. The merged list is
                // then re-sorted by timestamp.
                msgs.forEach { msg -> seen[msg.id] = msg }
                target.value = seen.values.sortedBy { it.timestamp }
                persistMessages(conversationId)
            }
            // Returns the number of conversations in the archive, not how many were newly added. A
            // failed decode returns -1.
            archive.conversations.size
        } catch (e: Exception) {
            BridgeLog.e("BridgeBackup", "Failed to restore backup archive: ${e.message}")
            -1
        }
    }

    companion object {
        @Volatile
        var attached: ChatRepository? = null
            private set

        private val MEDIA_TYPES = setOf(
            MessageType.IMAGE,
            MessageType.AUDIO,
            MessageType.VIDEO,
            MessageType.FILE
        )
    }
}
