/*
 * Sends a media attachment over XMPP only when it can be encrypted with OMEMO. It first checks the
 * file size, the client's connection, the recipient JID and whether OMEMO is available. If all
 * pass, it encrypts the bytes, requests an HTTP upload slot, uploads the payload and sends a
 * message whose body holds the download URL. It then updates the matching entry in messagesFlow,
 * persists the conversation and reports success through onComplete. Every early exit marks the
 * message FAILED and calls onComplete(false).
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.crypto.OmemoCrypto
import im.bridge.crypto.omemo.aesGcmUrl
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.random.Random

/**
 * Encrypt (if OMEMO), upload to HTTP-upload, then send the resulting URL as
 * the message body. On failure the message status is set to FAILED.
 */
internal suspend fun ChatRepository.uploadMediaAttachment(
    fileBytes: ByteArray,
    conversationId: String,
    msgId: String,
    client: XmppClient?,
    toJid: String?,
    type: MessageType,
    fileName: String,
    captionText: String?,
    threadId: String?,
    messagesFlow: MutableStateFlow<List<ChatMessage>>,
    localUri: String?,
    onComplete: ((Boolean) -> Unit)?,
) {
    // Shared failure exit: marks the message FAILED without a reason text and reports false.
    fun fail() {
        BridgeLog.w("BridgeUpload", "Media not delivered: marking message $msgId as FAILED")
        updateMessageStatus(conversationId, msgId, MessageDeliveryStatus.FAILED)
        onComplete?.invoke(false)
    }

    // The limit is 100 × 1024 × 1024 = 104,857,600 bytes, checked before any network use.
    if (fileBytes.size > 100L * 1024L * 1024L) {
        BridgeLog.w(
            "BridgeUpload",
            "File too large: ${fileBytes.size} bytes > 100 MB limit",
        )
        updateMessageStatus(
            conversationId,
            msgId,
            MessageDeliveryStatus.FAILED,
            "Файл превышает лимит сервера (100 МБ)",
        )
        onComplete?.invoke(false)
        return
    }

    val client = client ?: run { fail(); return }
    if (client.connectionStatus.value != XmppConnectionStatus.CONNECTED) { fail(); return }

    // Requires an "@" in the recipient and rejects any JID ending in "@bridge".
    if (toJid == null || !toJid.contains("@") || toJid.endsWith("@bridge")) { fail(); return }

    // OMEMO-only: without OMEMO on both sides the attachment is not sent.
    val omemoForAttachment = client.omemo
    if (omemoForAttachment == null || !client.isOmemoAvailableFor(toJid)) {
        BridgeLog.w(
            "BridgeUpload",
            "No OMEMO for $toJid — attachment $msgId not uploaded",
        )
        updateMessageStatus(
            conversationId,
            msgId,
            MessageDeliveryStatus.FAILED,
            if (omemoForAttachment == null) {
                "Не отправлено: шифрование OMEMO на этом устройстве ещё не готово. Нажмите «!», чтобы повторить."
            } else {
                "Не отправлено: у собеседника нет шифрования OMEMO (старая версия Bridge или другой клиент). Без шифрования Bridge не отправляет."
            },
        )
        onComplete?.invoke(false)
        return
    }

    val (payloadToUpload, omemoKeyHex) =
        omemoForAttachment.encryptFile(fileBytes)

    // A FILE keeps its given name. Media whose sniffed type matches the declared type gets "f"
    // plus 20 hex digits from 10 random bytes. Anything else keeps fileName.
    val uploadFileName = when {
        type == MessageType.FILE -> fileName
        sniffMediaType(fileBytes)?.first == type -> {
            // Anonymise the uploaded name when the content matches the declared media type.
            "f${OmemoCrypto.bytesToHex(Random.nextBytes(10))}"
        }
        else -> fileName
    }

    BridgeLog.i(
        "BridgeUpload",
        "Uploading attachment (${payloadToUpload.size} bytes, encrypted=true, name=$uploadFileName)...",
    )
    // The slot is sized for the encrypted payload, not the original bytes, and is always declared
    // as application/octet-stream.
    val slot = client.requestUploadSlot(uploadFileName, payloadToUpload.size.toLong(), "application/octet-stream")
        ?: run { fail(); return }
    val uploaded = client.uploadFile(payloadToUpload, slot.putUrl, "application/octet-stream")
    if (!uploaded) { fail(); return }

    // When encryptFile returned a key, the share URL is built by aesGcmUrl from the slot's GET URL
    // and that key.
    val finalUrl = if (omemoKeyHex != null) aesGcmUrl(slot.getUrl, omemoKeyHex) else slot.getUrl
    BridgeLog.i("BridgeUpload", "Media uploaded! Sending message (encrypted=${omemoKeyHex != null})")
    // With caption "hi", the body becomes "hi\n" followed by the URL.
    val messageText = if (captionText != null) "$captionText\n$finalUrl" else finalUrl
    // An out-of-band URL is attached only when no key was produced.
    val oobUrl = slot.getUrl.takeIf { omemoKeyHex == null }
    val sent = client.sendMessage(
        toJid = toJid,
        body = messageText,
        id = msgId,
        mediaUrl = oobUrl,
        threadId = threadId?.takeIf { it.isNotBlank() },
    )
    if (sent && client.wasSentEncrypted(msgId)) {
        markEncrypted(conversationId, msgId)
    }
    // The local copy keeps the caption (or the plain GET URL) as its body, shows localUri when
    // given, and takes its status from the send result.
    val updated = messagesFlow.value.map {
        if (it.id == msgId) it.copy(
            status = if (sent) MessageDeliveryStatus.SENT else MessageDeliveryStatus.FAILED,
            body = captionText ?: slot.getUrl,
            mediaUrl = localUri ?: slot.getUrl,
        ) else it
    }
    messagesFlow.value = updated
    persistMessages(conversationId)
    onComplete?.invoke(sent)
}
