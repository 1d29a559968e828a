package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ChatRepository {

    internal val storage: PlatformSettingsStorage? = PlatformBridge.settingsStorage

    // Media picker used to cache attachment files; may be null.
    var mediaPicker: PlatformMediaPicker? = null

    // Coroutine scope for all internal operations.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * While this is null, reactions are not synced and uploads receive a null client.
     */
    private var xmppClient: XmppClient? = null

    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    internal fun markOutgoingReadUpTo(msgId: String) {
        val location = findChatWithMessage(msgId)
        if (location == null) {
            BridgeLog.d("BridgeRepo", "Read marker for unknown message $msgId ignored")
            return
        }
        val (chatKey, chatStateFlow) = location
        val currentList = chatStateFlow.value
        val targetIndex = currentList.indexOfFirst { it.id == msgId }
        // The message may have been removed after it was found, so a missing index is a silent
        // no-op.
        if (targetIndex < 0) return

        // Marks every outgoing message at or before the target, not just the target. FAILED and
        // SENDING are left alone, and so are READ messages, which are already done. For example,
        // with [A DELIVERED, B incoming, C SENDING, D SENT] and D as the target, only A and D
        // become READ.
        val updatedList = currentList.mapIndexed { index, message ->
            if (
                index <= targetIndex &&
                !message.isIncoming &&
                message.status != MessageDeliveryStatus.FAILED &&
                message.status != MessageDeliveryStatus.SENDING &&
                message.status != MessageDeliveryStatus.READ
            ) {
                message.copy(status = MessageDeliveryStatus.READ)
            } else {
                message
            }
        }

        chatStateFlow.value = updatedList
        persistMessages(chatKey)
    }

    fun updateMessageDeliveryStatusById(msgId: String, newStatus: MessageDeliveryStatus) {
        val location = findChatWithMessage(msgId) ?: return
        val (chatKey, chatStateFlow) = location
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == msgId) {
                // Don't downgrade READ back to DELIVERED
                val shouldUpdate = !(msg.status == MessageDeliveryStatus.READ && newStatus == MessageDeliveryStatus.DELIVERED)
                if (shouldUpdate) msg.copy(status = newStatus) else msg
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(chatKey)
    }

    /**
     * Sends a media attachment (image, video, audio or document) to the given conversation.
     * Saves the file to the cache and adds the message locally first, then hands the upload
     * off to a background coroutine.
     */
    fun sendMediaAttachment(
        conversationId: String,
        fileBytes: ByteArray,
        fileName: String,
        contentType: String,
        type: MessageType,
        senderJid: String? = null,
        onPacketSent: ((ByteArray) -> Unit)? = null,
        onComplete: ((Boolean) -> Unit)? = null,
        isForwarded: Boolean = false,
        caption: String? = null,
        threadId: String? = null,
    ) {
        // The client is read once here, so the upload uses this client even if the field changes
        // before the coroutine runs.
        val client = this.xmppClient
        // Resolve contactJid from the conversation list by id.
        val conv = _conversations.value.firstOrNull { it.id == conversationId }
        val contactJid = conv?.contactJid

        val timestamp = currentTime()
        val uniqueFileName =
            if (fileName.contains(timestamp.toString()) || fileName.startsWith("voice_") || fileName.startsWith("omemo_")) {
                fileName
            } else {
                "media_${timestamp}_$fileName"
            }

        // Store the cache file and keep its path.
        val filePath = mediaPicker?.saveCacheFile(fileBytes, uniqueFileName)
        // The three-digit random suffix tells apart attachments sent with the same timestamp.
        val msgId = "msg_${timestamp}_${(100..999).random()}"
        val trimmedCaption = caption?.trim()?.takeIf { it.isNotEmpty() }
        // A blank caption counts as no caption. The text then falls back to the original file
        // name, not the cached one.
        val messageText = trimmedCaption ?: when (type) {
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            else -> fileName
        }

        // A blank senderJid falls back to the stored user JID, and then to "me@bridge".
        val resolvedSender = senderJid?.takeIf { it.isNotBlank() } ?: run {
            val currentUserJid = storage?.getString("cfg_user_jid", "")?.trim().orEmpty()
            currentUserJid.ifBlank { "me@bridge" }
        }

        val optMsg = ChatMessage(
            id = msgId,
            chatId = conversationId,
            sender = resolvedSender,
            text = messageText,
            timestamp = timestamp,
            isIncoming = false,
            status = MessageDeliveryStatus.SENDING,
            type = type,
            mediaUrl = filePath,
            mediaFileSize = fileBytes.size.toLong(),
            isForwarded = isForwarded,
            threadId = threadId?.takeIf { it.isNotBlank() },
        )
        // The message is added as SENDING and persisted before the upload starts, so it shows at
        // once. The upload coroutine later updates this same flow.
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        chatStateFlow.value = chatStateFlow.value + optMsg
        persistMessages(conversationId)

        val previewText = when (type) {
            MessageType.IMAGE -> "📷 Фотография"
            MessageType.AUDIO -> "🎵 Голосовое сообщение"
            MessageType.VIDEO -> "📹 Видеозапись"
            else -> "📄 Документ"
        }
        updateConversationLastMessage(conversationId, previewText, timestamp)

        scope.launch {
            uploadMediaAttachment(
                fileBytes = fileBytes,
                conversationId = conversationId,
                msgId = msgId,
                chatStateFlow = chatStateFlow,
                client = client,
                contactJid = contactJid,
                type = type,
                fileName = fileName,
                caption = trimmedCaption,
                replyToId = threadId,
                filePath = filePath,
                onComplete = onComplete,
            )
        }
    }

    /**
     * Toggles a reaction for the current user on a specific message and syncs it to contact.
     */
    fun toggleReaction(conversationId: String, messageId: String, emoji: String, userJid: String) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        // Normalize userJid: strip resource and lowercase for consistent matching.
        val normalizedUserJid = userJid.substringBefore("/").trim().lowercase()
        // A blank JID is keyed as "me", so toggling and syncing still match one actor.
        val actorKey = normalizedUserJid.ifBlank { "me" }
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                val currentReactors = msg.reactions[emoji] ?: emptyList()
                val updatedReactions = msg.reactions.toMutableMap()
                if (currentReactors.contains(actorKey)) {
                    val newReactors = currentReactors - actorKey
                    // Removing the last reactor drops the emoji key, so no empty lists are stored.
                    if (newReactors.isEmpty()) updatedReactions.remove(emoji)
                    else updatedReactions[emoji] = newReactors
                } else {
                    updatedReactions[emoji] = currentReactors + actorKey
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)

        // Sync the reaction over XMPP only for contacts with a real JID (not ending in @bridge).
        val conv = _conversations.value.firstOrNull { it.id == conversationId }
        val contactJid = conv?.contactJid
        val client = xmppClient
        if (client != null && contactJid != null && contactJid.contains("@") && !contactJid.endsWith("@bridge")) {
            scope.launch {
                // This reads state after the toggle and sends every emoji this actor still holds.
                // An empty list withdraws all of their reactions. If the message is gone, only the
                // toggled emoji is sent.
                val msg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId }
                val emojis = if (msg == null) listOf(emoji) else
                    msg.reactions.filterValues { it.contains(actorKey) }.keys.toList()
                client.sendReaction(contactJid, messageId, emojis)
            }
        }
    }

    /**
     * Applies a full reaction set from a contact.
     * Strips the contact's previous reactions and applies the new set atomically.
     * If the contact reacted at all to one of our outgoing messages, marks our outgoing messages as READ.
     */
    fun applyContactReactions(conversationId: String, messageId: String, senderJid: String, emojis: List<String>) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        val bareSender = senderJid.substringBefore("/").trim().lowercase()
        // 👀 is not shown as a visible reaction.
        val visibleEmojis = emojis.filter { it != "👀" }
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                // Build new reactions map: remove sender from any emoji they currently have.
                val currentReactions = msg.reactions.mapValues { (_, jids) -> jids - bareSender }
                    .filterValues { it.isNotEmpty() }
                val updatedReactions = currentReactions.toMutableMap()
                for (emoji in visibleEmojis) {
                    updatedReactions[emoji] = (updatedReactions[emoji] ?: emptyList()) + bareSender
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)
        // Any reaction (positive or negative) means the contact saw the message.
        // Mark our outgoing messages up to this one as READ.
        val targetMsg = getOrCreateChatMessages(conversationId).value.firstOrNull { it.id == messageId }
        // This checks the unfiltered emojis, so a set holding only 👀 still marks messages as READ
        // even though it adds no visible reaction. An empty set only clears the sender's reactions
        // and leaves read state alone. The target must be one of our outgoing messages.
        if (emojis.isNotEmpty() && targetMsg != null && !targetMsg.isIncoming) {
            markOutgoingReadUpTo(messageId)
        }
    }

    /**
     * Receives an incoming reaction from a contact.
     * NOTE: For receiving full state updates, use applyContactReactions instead.
     */
    fun receiveReaction(conversationId: String, messageId: String, emoji: String, senderJid: String) {
        val chatStateFlow = getOrCreateChatMessages(conversationId)
        val bareSender = senderJid.substringBefore("/").trim().lowercase()
        val updatedList = chatStateFlow.value.map { msg ->
            if (msg.id == messageId) {
                val currentReactors = msg.reactions[emoji] ?: emptyList()
                val updatedReactions = msg.reactions.toMutableMap()
                // This is additive only. Repeating a reaction is ignored, and nothing here removes
                // one.
                if (!currentReactors.contains(bareSender)) {
                    updatedReactions[emoji] = currentReactors + bareSender
                }
                msg.copy(reactions = updatedReactions)
            } else msg
        }
        chatStateFlow.value = updatedList
        persistMessages(conversationId)
    }

}
