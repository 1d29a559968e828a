/*
 * Sends shared content to one conversation, then opens that conversation and clears the share.
 * Text goes first as one message, then each URI is read and sent as an attachment in list order. A
 * failing URI is logged and skipped, so later URIs are still sent.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.MessageType
import im.bridge.database.mimeTypeForName
import im.bridge.database.sniffMediaType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import kotlinx.coroutines.CancellationException

/**
 * The sender JID is read from connectionConfig at each send, not once at the start.
 */
internal suspend fun shareIncomingContent(
    incomingSharedContent: SharedContent,
    chatRepository: ChatRepository,
    conv: ChatConversation,
    mediaPicker: PlatformMediaPicker,
    onClearSharedContent: (() -> Unit)?,
    connectionConfig: MutableState<ServerConnectionConfig>,
    activeConversation: MutableState<ChatConversation?>,
) {
    val incomingText = incomingSharedContent.text
    // Null, empty or whitespace-only text sends no message, but the URIs are still processed.
    if (!incomingText.isNullOrBlank()) {
        chatRepository.sendMessage(
            conv.id,
            incomingText,
            senderJid = connectionConfig.value.userJid,
        )
    }
    incomingSharedContent.uris.forEach { uri ->
        try {
            val bytes = mediaPicker.readFileBytes(uri)
            // A URI whose bytes come back null is skipped with no log entry.
            if (bytes != null) {
                // Unrecognized content falls back to a guess based on the URI
                val (mediaType, ext) = sniffMediaType(bytes)
                    ?: if (uri.contains("image") || uri.endsWith(".jpg") || uri.endsWith(".png")) {
                        MessageType.IMAGE to "jpg"
                    } else {
                        // Anything else, such as a URI ending in .pdf with unrecognized bytes, is
                        // sent as a FILE with extension bin.
                        MessageType.FILE to "bin"
                    }
                // Produces a name such as share_123.jpg, from which mimeTypeForName works out the
                // MIME type together with the media type.
                val fileName = "share_${currentTimeMillis()}.$ext"
                val mimeType = mimeTypeForName(fileName, mediaType)
                chatRepository.sendMediaAttachment(
                    conv.id,
                    bytes,
                    fileName,
                    mimeType,
                    mediaType,
                    connectionConfig.value.userJid,
                )
            }
        } catch (e: CancellationException) {
            // A cancelled share stops here; it is not a failed file.
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeShare", "Failed to share file: ${e.message}")
        }
    }
    // Reached after all URIs, even if some failed. A cancellation skips both this step and the
    // clear callback.
    activeConversation.value = conv
    onClearSharedContent?.invoke()
}
