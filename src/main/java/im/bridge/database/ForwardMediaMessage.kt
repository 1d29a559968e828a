/*
 * Forwards a message's media by uploading the local file again to the target conversation, falling
 * back to a text forward when the file gives no bytes. The upload is marked as forwarded and keeps
 * the source message's type.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.platform.PlatformMediaPicker

fun forwardMediaMessage(
    picker: PlatformMediaPicker,
    localMedia: String,
    repository: ChatRepository,
    targetConversationId: String,
    sourceMessage: ChatMessage,
    senderJid: String
) {
    val bytes = picker.readFileBytes(localMedia)
    // A null read and a zero-length read both take the text path, and the early return skips the
    // upload.
    if (bytes == null || bytes.isEmpty()) {
        BridgeLog.w("BridgeMedia", "Forward: local media not readable, sending as text")
        repository.forwardAsText(
            targetConversationId,
            sourceMessage,
            senderJid,
        )
        return
    }
    // The content type is then derived from this name together with the message type.
    val fileName = mediaFileName(sourceMessage, localMedia)
    repository.sendMediaAttachment(
        conversationId = targetConversationId,
        fileBytes = bytes,
        fileName = fileName,
        contentType = mimeTypeForName(fileName, sourceMessage.type),
        type = sourceMessage.type,
        senderJid = senderJid,
        isForwarded = true,
    )
}
