/*
 * Turns each incoming XMPP message into a stored chat message and, when needed, a system
 * notification. The collector first picks the conversation, with carbons filed under their
 * recipient, and then finds a media URL in the out-of-band field or the body. It downloads and
 * decrypts AES-GCM links through the client's OMEMO provider and lets inline Base64 attachments
 * override any earlier media result. It persists the message through the repository and clears the
 * sender's chat-state entry. Finally it posts or cancels a per-conversation, per-topic
 * notification, depending on visibility, preferences and mute state.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.aesGcmDownloadUrl
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppIncomingMessage
import im.bridge.platform.AppVisibility
import im.bridge.platform.platformNotificationManager
import im.bridge.ui.isToolProgressMessage

import kotlin.io.encoding.Base64

import kotlinx.coroutines.flow.FlowCollector

/**
 * Stores incoming XMPP messages in the [ChatRepository] and shows notifications for them.
 */
class XmppMessageCollector(
    private val client: XmppClient,
    private val repository: ChatRepository,
) : FlowCollector<XmppIncomingMessage> {

    override suspend fun emit(message: XmppIncomingMessage) {
        // Messages from our own bare JID are only handled when they are carbons
        val isCarbon = message.ownCarbonTo != null ||
            message.fromJid.substringBefore("/").equals(client.currentUserJid.substringBefore("/"), ignoreCase = true)
        // Carbons are kept and stored as outgoing, but they never reach the notification step.
        if (isCarbon && message.ownCarbonTo == null) return

        // A carbon is filed under the peer it was sent to, so it lands in the same conversation as
        // the peer's own messages.
        val convId = message.ownCarbonTo ?: message.fromJid

        val conv = repository.getOrCreateConversation(convId)

        // Detect media info
        val knownMediaExts = setOf(
            "jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "bmp",
            "mp4", "mkv", "webm", "mov", "3gp", "m4v",
            "m4a", "mp3", "ogg", "oga", "opus", "wav", "aac", "amr",
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "zip", "rar", "7z", "tar", "gz", "apk", "bin"
        )

        fun resolveUrl(body: String, oob: String?): String? {
            val trimmed = body.trim()
            val linkMatch = Regex("""(?:aesgcm|https?):[^\s]+""").find(trimmed)
            val looksLikeLink = trimmed.startsWith("http://") || trimmed.startsWith("https://") || trimmed.startsWith("aesgcm://")

            // An out-of-band URL is used as the attachment without further checks
            if (oob != null) return oob
            // With no out-of-band URL, only the first aesgcm, http or https run of non-space
            // characters in the body is considered.
            val candidate = linkMatch?.value ?: return null

            // Validate the link has a recognized media extension or is an AES-GCM URL
            val pathPart = candidate.substringBefore('?').substringBefore('#')
            val fileName = pathPart.substringAfterLast('/')
            val ext = if (fileName.contains('.')) fileName.substringAfterLast('.').lowercase() else ""
            return if (candidate.startsWith("aesgcm://") && isValidAesGcmLink(candidate)) {
                candidate
            } else if (ext in knownMediaExts) {
                candidate
            } else {
                null // Reject — likely a regular hyperlink, not a media attachment
            }
        }

        val resolvedUrl = resolveUrl(message.body, message.oobUrl)
        val fileName = resolvedUrl?.substringBefore('?')?.substringBefore('#')?.substringAfterLast('/') ?: ""
        val ext = if (fileName.contains('.')) fileName.substringAfterLast('.').lowercase() else ""
        // A "voice_" file-name prefix marks audio even when the extension is not an audio one.
        val isAudio = ext in setOf("m4a", "mp3", "ogg", "oga", "opus", "wav", "aac", "amr") || fileName.startsWith("voice_")

        // The branch order matters: "voice_clip.mp4" is not an image, so it matches the audio case
        // before the video one and becomes AUDIO.
        var mediaType = when {
            resolvedUrl == null -> MessageType.TEXT
            ext in setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "heif", "bmp") -> MessageType.IMAGE
            isAudio -> MessageType.AUDIO
            ext in setOf("mp4", "mkv", "webm", "mov", "3gp", "m4v") -> MessageType.VIDEO
            else -> MessageType.FILE
        }

        var finalPath: String? = resolvedUrl
        val isEncrypted = resolvedUrl?.startsWith("aesgcm://") == true

        if (isEncrypted) {
            val omemoProvider = client.omemo
            // The aesgcm link is turned into a downloadable URL, but decryption still receives the
            // full original link.
            val rawUrl = resolvedUrl?.let { aesGcmDownloadUrl(it) }
            val downloaded = rawUrl?.let { client.downloadFile(it) }
            val decrypted = if (downloaded != null && omemoProvider != null) {
                omemoProvider.decryptFile(downloaded, resolvedUrl!!)
            } else null

            // When the link ends in "/", the name falls back to "file_" plus the repository time.
            val nameOnly = (resolvedUrl ?: "").substringBefore('#').substringBefore('?').substringAfterLast('/')
                .ifBlank { "file_" + repository.currentTime() }
            val detected = decrypted?.let { sniffMediaType(it) }
            val defaultExt = if (nameOnly.contains('.')) nameOnly.substringAfterLast('.', "") else ""
            // A sniffed extension beats the one from the link, and "bin" is used when neither
            // exists.
            val ext = detected?.second ?: defaultExt.ifBlank { "bin" }
            val fName = if (nameOnly.contains('.')) nameOnly else "$nameOnly.$ext"

            // Any null along the chain (download, provider, decryption or cache save) leaves
            // finalPath null and sends control to the failure branch below.
            finalPath = decrypted?.let { repository.mediaPicker?.saveCacheFile(it, "omemo_${repository.currentTime()}_$fName") }
            if (finalPath != null) {
                if (detected != null) {
                    mediaType = if (mediaType == MessageType.AUDIO || isAudio) {
                        // Keep audio even if the sniffed container is reported as video
                        if (detected.first == MessageType.VIDEO) MessageType.AUDIO else detected.first
                    } else {
                        detected.first
                    }
                }
            } else {
                BridgeLog.w("BridgeOmemo", "Encrypted file not available (download=${downloaded != null}, decrypt=${decrypted != null})")
                // A failed encrypted attachment is stored as text, and the body branch below
                // removes the raw link from the caption.
                mediaType = MessageType.TEXT
                finalPath = null
            }
        }

        // Inline Base64 attachments
        message.attachmentBase64?.let { b64 ->
            if (b64.isNotBlank()) {
                // This block runs after the encrypted one, so a saved inline attachment replaces
                // its path. The media type is reassigned from the MIME type even if saving returns
                // null.
                try {
                    val bytes = Base64.decode(b64)
                    val mime = message.attachmentType
                    // Only the last path segment is kept, for both "/" and "\" separators, and a
                    // blank, "." or ".." name counts as absent.
                    val attachmentBaseName = message.attachmentName
                        ?.substringAfterLast('/')
                        ?.substringAfterLast('\\')
                        ?.takeUnless { it.isBlank() || it == "." || it == ".." }
                    val ext = when {
                        mime?.startsWith("image") == true -> "jpg"
                        mime?.startsWith("audio") == true -> "m4a"
                        mime?.startsWith("video") == true -> "mp4"
                        attachmentBaseName?.contains(".") == true -> attachmentBaseName.substringAfterLast(".")
                        else -> "bin"
                    }
                    // A given attachment name gets a timestamp prefix, so two attachments with the
                    // same name keep separate cache files; the computed ext only shapes the
                    // generated fallback name.
                    val fName = attachmentBaseName?.let { "inline_${repository.currentTime()}_$it" } ?: "file_${repository.currentTime()}.$ext"
                    repository.mediaPicker?.saveCacheFile(bytes, fName)?.let { path ->
                        finalPath = path
                    }
                    mediaType = when {
                        mime?.startsWith("image") == true -> MessageType.IMAGE
                        mime?.startsWith("audio") == true -> MessageType.AUDIO
                        mime?.startsWith("video") == true -> MessageType.VIDEO
                        else -> MessageType.FILE
                    }
                } catch (e: Exception) {
                    // A decoding or saving failure is only logged, so the type and path from the
                    // URL handling stay in force.
                    BridgeLog.e("BridgeMedia", "Failed to decode attachment: ${e.message}")
                }
            }
        }

        // Persist
        val finalType = if (message.isSystemMessage) MessageType.SECURITY_NOTICE else mediaType
        // A system message keeps its raw body and is stored as SECURITY_NOTICE, whatever media was
        // detected.
        repository.receiveIncomingMessage(
            conversationId = conv.id,
            senderJid = message.fromJid,
            body = if (message.isSystemMessage) {
                message.body
            } else if (isEncrypted && finalPath == null) {
                // Encrypted URL that failed to download/decrypt — don't show raw link
                captionWithoutLink(message.body, resolvedUrl).trim().ifBlank { "🔒 Не удалось получить зашифрованный файл" }
            } else {
                // For other messages the resolved link is removed from the body, and a blank
                // caption on audio gets a voice-message label.
                captionWithoutLink(message.body, resolvedUrl).let { caption ->
                    if (caption.isBlank() && mediaType == MessageType.AUDIO) {
                        "🎤 Голосовое сообщение"
                    } else {
                        caption
                    }
                }
            },
            type = finalType,
            mediaUrl = finalPath,
            replaceId = message.replaceId,
            replyId = message.replyToId,
            messageId = message.id,
            isEncrypted = message.encrypted,
            quickReplies = message.quickReplies,
            form = message.form,
            fromMarkup = message.hadMarkup,
            threadId = message.threadId,
            outgoing = isCarbon
        )
        // The sender's bare, lowercased JID is removed from the shared chat-state map once a real
        // message arrives.
        repository.peerChatStates.value -= message.fromJid.substringBefore("/").lowercase()

        // Notification
        if (isCarbon) return

        // Messages that look like progress reports, streaming output ending in a cursor glyph or
        // OMEMO decryption failures are stored but never notify.
        val trimmedBody = message.body.trim()

        // Skip status and progress messages
        if (trimmedBody.startsWith("⏳ **Принято в работу") ||
            trimmedBody.startsWith("⏳ **Выполняю задачу") ||
            trimmedBody.startsWith("⏭️ *Предыдущий ход") ||
            trimmedBody.startsWith("🔒 Не удалось расшифровать сообщение OMEMO") ||
            trimmedBody.endsWith(" ▍") || trimmedBody.endsWith(" ▌") || trimmedBody.endsWith(" ▉") ||
            isToolProgressMessage(trimmedBody)
        ) {
            return
        }

        val currentTopic = repository.getSelectedTopic(conv.id) ?: ""
        val msgTopic = message.threadId ?: ""
        // A null and an empty thread id both mean "no topic", so a topic-less message matches a
        // conversation with no topic selected.
        val isSameTopic = currentTopic == msgTopic
        val isCurrentlyActive = repository.activeConversationId == conv.id &&
            isSameTopic &&
            AppVisibility.isForeground.value
        // Without storage, every preference defaults to true.
        val notifEnabled = repository.storage?.getBoolean(NotificationPrefs.KEY_MESSAGES_ENABLED, true) ?: true
        val showPreview = repository.storage?.getBoolean(NotificationPrefs.KEY_SHOW_PREVIEW, true) ?: true
        val showSender = repository.storage?.getBoolean(NotificationPrefs.KEY_SHOW_SENDER, true) ?: true
        val isMuted = conv.isMutedNow(repository.currentTime())

        // Generate stable Android Notification ID incorporating topicId. Posting and cancelling
        // share it, so viewing a topic cancels that topic's notification.
        val notifKey = if (!message.threadId.isNullOrBlank()) {
            "${conv.id}_${message.threadId}"
        } else {
            conv.id
        }
        // The mask clears the sign bit, so the id is never negative: a hash of -5 becomes
        // 2147483643.
        val notifId = notifKey.hashCode() and 0x7FFFFFFF

        // If notifications are disabled or the conversation is muted and it is not active, nothing
        // is posted or cancelled.
        if (!isCurrentlyActive && notifEnabled && !isMuted) {
            try {
                // With the sender hidden, a fixed app title replaces both the name and the topic.
                val finalTitle = if (showSender) conv.displayName.ifBlank { message.fromJid.substringBefore("@") } else "Bridge"

                // The topic's title is looked up in the repository, and the raw thread id is shown
                // when no topic matches.
                val topicTitle = message.threadId?.ifBlank { null }?.let { tid ->
                    repository.getTopicsForConversation(conv.id).find { it.id == tid }?.title ?: tid
                }
                
                val subtitle = if (showSender && !topicTitle.isNullOrBlank()) {
                    "$finalTitle • #$topicTitle"
                } else {
                    finalTitle
                }

                val msgBody = if (!showPreview) {
                    "Новое сообщение"
                } else {
                    // The preview follows mediaType rather than finalType, so a system message is
                    // previewed by its detected media kind.
                    when (mediaType) {
                        MessageType.IMAGE -> "📷 Фотография"
                        MessageType.VIDEO -> "📹 Видеозапись"
                        MessageType.AUDIO -> "🎤 Голосовое сообщение"
                        // Without an attachment name, the label shows the first 25 characters
                        // after the body's last "/".
                        MessageType.FILE -> "📄 Файл: ${message.attachmentName ?: message.body.substringAfterLast("/").take(25)}"
                        else -> {
                            // Choice markup is removed and the rest is rendered as a markdown
                            // preview, with a generic label when nothing is left.
                            val (cleanBody, _) = extractChoices(message.body)
                            val preview = markdownPreview(cleanBody)
                            if (preview.isBlank()) "Новое сообщение" else preview
                        }
                    }
                }

                platformNotificationManager.showMessageNotification(
                    id = notifId,
                    title = subtitle,
                    body = msgBody,
                    conversationId = conv.id
                )
            } catch (e: Exception) {
                BridgeLog.w("BridgeNotif", "Failed to trigger message notification: ${e.message}")
            }
        } else if (isCurrentlyActive) {
            try {
                // Cancelling uses the same topic-aware id as posting, and any failure here is
                // ignored.
                platformNotificationManager.cancelNotification(notifId)
            } catch (_: Exception) {}
        }
    }
}
