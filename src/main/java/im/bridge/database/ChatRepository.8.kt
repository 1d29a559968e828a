package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.aesGcmDownloadUrl
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppMuc
import im.bridge.platform.AppVisibility
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.getPlatformNotificationManager
import kotlinx.coroutines.flow.MutableStateFlow

class ChatRepository(
    internal val storage: PlatformSettingsStorage?,
) {

    internal var mediaPicker: PlatformMediaPicker? = null
    private var xmppClient: XmppClient? = null

    private lateinit var _conversations: MutableStateFlow<List<ChatConversation>>
    private lateinit var roomNickJid: MutableMap<String, MutableMap<String, String>>

    /** Pull the member roster + owner for one MUC room from the live connection. */
    private suspend fun refreshGroupMembers(room: String) {
        val client = xmppClient ?: return
        // If the fetch yields null, nothing is changed or persisted.
        val occupants = client.fetchRoomMembers(room) ?: return
        val jids = occupants.keys.toList()
        // The room's owner, or empty when no occupant has the "owner" role.
        val ownerJid = occupants.entries.firstOrNull { it.value == "owner" }?.key.orEmpty()
        _conversations.value = _conversations.value.map { conv ->
            if (conv.contactJid.equals(room, ignoreCase = true)) {
                // Prefer the occupant list's "owner" role; fall back to the owner we already
                // know rather than blanking it out.
                conv.copy(
                    groupMembers = jids,
                    groupOwner = ownerJid.ifBlank { conv.groupOwner },
                )
            } else conv
        }
        persistConversations()
    }

    /** Resolve a room nick to its real JID, or fall back to nick@mucDomain. */
    private fun senderForNick(room: String, nick: String): String {
        // A blank recorded JID is ignored. Without a client the bare nick is returned.
        roomNickJid[room]?.get(nick)?.takeIf { it.isNotBlank() }?.let { return it }
        val domain = xmppClient?.mucDomain ?: return nick
        return "$nick@$domain"
    }

    /** A message arrived in a group room (echo of our own groupchat sends, or inbound). */
    private suspend fun onRoomMessage(gm: XmppMuc.GroupMessage) {
        val client = xmppClient ?: return
        val conv = groupByRoom(gm.room) ?: return
        val mine = gm.nick.equals(client.ownNick, ignoreCase = true)
        val messages = getOrCreateChatMessages(conv.id)
        // Match the echo by id first, then by the newest outgoing copy with the same trimmed body
        // that is not yet READ and was stamped within two minutes of now.
        if (mine) {
            // Group echo: mark the optimistic message delivered.
            val existing = messages.value.find { it.id == gm.id }
                ?: messages.value.asReversed()
                    .firstOrNull { !it.isIncoming && it.body.trim() == gm.body.trim() &&
                        it.status != MessageDeliveryStatus.READ &&
                        kotlin.math.abs(it.timestamp - currentTime()) < 120_000 }
            if (existing != null) {
                // Only SENDING or SENT move to DELIVERED, so a message already DELIVERED or READ
                // is never downgraded.
                if (existing.status == MessageDeliveryStatus.SENDING ||
                    existing.status == MessageDeliveryStatus.SENT) {
                    updateMessageStatus(conv.id, existing.id, MessageDeliveryStatus.DELIVERED)
                }
            } else if (!gm.undecryptable && messages.value.none { it.id == gm.id }) {
                val ts = gm.timestamp ?: currentTime()
                // Re-sorting keeps the list in timestamp order even when a delayed echo carries an
                // older stamp.
                messages.value = (messages.value + ChatMessage(
                    id = gm.id.ifBlank { "grp_${ts}_${(100..999).random()}" },
                    conversationId = conv.id, senderId = myBareJid(), body = gm.body,
                    timestamp = ts, isIncoming = false, status = MessageDeliveryStatus.DELIVERED,
                )).sortedBy { it.timestamp }
                persistMessages(conv.id)
            }
            return
        }
        // Incoming messages that could not be decrypted are dropped without any placeholder.
        if (gm.undecryptable) return
        val sender = senderForNick(gm.room, gm.nick)
        // A caption plus link is accepted, but a bare aesgcm link must be a single token with no
        // space or newline.
        val envelope = splitCaptionAndLink(gm.body)
            ?.takeIf { it.second.startsWith("aesgcm://") && isValidAesGcmLink(it.second) }
        val aesUri = envelope?.second ?: gm.body.trim()
            .takeIf { it.startsWith("aesgcm://") && isValidAesGcmLink(it) && !it.contains(' ') && !it.contains('\n') }
        if (aesUri != null) {
            val omemo = client.omemo
            val blob = client.downloadFile(aesGcmDownloadUrl(aesUri))
            val plain = blob?.let { omemo?.decryptFile(it, aesUri) }
            val sniff = plain?.let { sniffMediaType(it) }
            val nameFromUrl = aesUri.substringBefore('#').substringBefore('?').substringAfterLast('/')
                .ifBlank { "file_${currentTime()}" }
            // Without a dot in the URL name, the sniffed extension is appended, else "bin", e.g.
            // "photo" becomes "photo.bin".
            val fname = if (nameFromUrl.contains('.')) nameFromUrl
            else "$nameFromUrl.${sniff?.second ?: "bin"}"
            val localPath = plain?.let { mediaPicker?.saveCacheFile(it, "omemo_${currentTime()}_$fname") }
            val caption = envelope?.first?.trim().orEmpty()
            receiveIncomingMessage(
                conversationId = conv.id, senderId = sender,
                body = when {
                    // On success the body is the caption, possibly empty. On failure it falls back
                    // to the caption, then to the placeholder text, with type TEXT.
                    localPath != null -> envelope?.first.orEmpty()
                    caption.isNotBlank() -> caption
                    else -> "🔒 Не удалось получить зашифрованный файл"
                },
                type = if (localPath != null) (sniff?.first ?: MessageType.FILE) else MessageType.TEXT,
                mediaUrl = localPath, replyToId = gm.replyToId, encrypted = true,
                serverId = gm.id.ifBlank { null }, timestamp = gm.timestamp,
            )
            return
        }
        val httpMedia = gm.body.trim()
            .takeIf { (it.startsWith("http://") || it.startsWith("https://")) && !it.contains(' ') && !it.contains('\n') }
        val mediaType = when {
            httpMedia == null -> MessageType.TEXT
            // The extension comes from the last path segment before the query, so "a/Pic.JPG?x=1"
            // gives "jpg" and IMAGE. A name with no dot gives "" and FILE.
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "bmp") -> MessageType.IMAGE
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("m4a", "mp3", "ogg", "oga", "opus", "wav", "aac") -> MessageType.AUDIO
            httpMedia.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
                .lowercase() in setOf("mp4", "mkv", "webm", "mov", "3gp") -> MessageType.VIDEO
            else -> MessageType.FILE
        }
        receiveIncomingMessage(
            conversationId = conv.id, senderId = sender,
            body = if (httpMedia != null) "" else gm.body, type = mediaType,
            mediaUrl = httpMedia, replaceId = gm.replaceId, replyToId = gm.replyToId,
            serverId = gm.id.ifBlank { null }, encrypted = gm.encrypted, timestamp = gm.timestamp,
        )
        // Group-message notification: only for live messages on a chat that is not being viewed.
        if (gm.timestamp == null) {
            val mInChat = getActiveConversationId() == conv.id && AppVisibility.isForeground.value
            // A missing storage or key counts as notifications enabled.
            val notifMessages = storage?.getBoolean("notif_messages_enabled", true) ?: true
            if (!mInChat && notifMessages && !conv.isMutedNow(currentTime())) {
                // Notification failures are swallowed so the already stored message is unaffected.
                try {
                    val preview = if (mediaType == MessageType.TEXT) markdownPreview(gm.body) else "📎 Вложение"
                    getPlatformNotificationManager().showMessageNotification(
                        conv.id.hashCode() and 0x7fffffff,
                        conv.displayName, "${gm.nick}: $preview", conv.id,
                    )
                } catch (_: Exception) {}
            }
        }
    }

    /** A room member's presence: join/leave and removal of the group when it is gone for us. */
    private fun onRoomPresence(p: XmppMuc.RoomPresence) {
        val client = xmppClient ?: return
        // Keep the nick→real-JID map fresh so `senderForNick` resolves room senders to the
        // occupant's bare JID. Recorded before the self checks below. A presence without a
        // `<jid/>` or marked unavailable leaves any prior entry as it is.
        p.occupant?.jid?.takeIf { !p.unavailable }?.let {
            // The latest available presence for a nick overwrites the earlier JID.
            roomNickJid.getOrPut(p.room) { mutableMapOf() }[p.nick] = it
        }
        val conv = groupByRoom(p.room) ?: return
        // Status 110 marks our own presence even when the nick differs from ownNick.
        val self = p.nick.equals(client.ownNick, ignoreCase = true) || 110 in p.codes
        // The group is gone for us: destroyed, our own exit with a ban, kick or removal
        // code (301, 307, 321, 322), or a room error on an available presence. A plain
        // `<unavailable/>` for one *other* occupant leaving must NOT wipe ours.
        val gone = p.destroyed || (self && p.unavailable &&
            p.codes.any { it in setOf(301, 307, 321, 322) }) ||
            (p.error in setOf("registration-required", "forbidden", "item-not-found") && !p.unavailable)
        if (gone) {
            BridgeLog.i("BridgeMuc",
                "Group ${p.room} is gone for us (destroyed=${p.destroyed}, codes=${p.codes}, error=${p.error}); removing locally")
            deleteConversation(conv.id)
            return
        }
    }
}
