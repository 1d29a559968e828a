package im.bridge.database

/**
 * True for an inline `data:image/...` URI; its Base64 payload follows the first comma.
 */
fun isInlineImageData(value: String): Boolean = value.startsWith("data:image", ignoreCase = true)

/**
 * An APK is a ZIP archive ("PK") whose first entries name AndroidManifest.xml.
 */
fun isApkBytes(bytes: ByteArray): Boolean =
    bytes.size > 30 && bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte() &&
        String(bytes, 0, minOf(bytes.size, 64 * 1024), Charsets.ISO_8859_1).contains("AndroidManifest.xml")

/**
 * Detects the media kind and file extension from the leading magic bytes; null when unknown.
 */
fun sniffMediaType(bytes: ByteArray): Pair<MessageType, String>? {
    fun startsWith(offset: Int, vararg sig: Int) =
        bytes.size >= offset + sig.size && sig.indices.all { bytes[offset + it] == sig[it].toByte() }
    fun ascii(offset: Int, text: String) = startsWith(offset, *text.map { it.code }.toIntArray())
    return when {
        startsWith(0, 0xFF, 0xD8, 0xFF) -> MessageType.IMAGE to "jpg"
        startsWith(0, 0x89, 0x50, 0x4E, 0x47) -> MessageType.IMAGE to "png"
        ascii(0, "GIF8") -> MessageType.IMAGE to "gif"
        ascii(0, "RIFF") && ascii(8, "WEBP") -> MessageType.IMAGE to "webp"
        ascii(0, "RIFF") && ascii(8, "WAVE") -> MessageType.AUDIO to "wav"
        ascii(4, "ftyp") && (ascii(8, "M4A") || ascii(8, "M4B")) -> MessageType.AUDIO to "m4a"
        ascii(4, "ftyp") && (ascii(8, "heic") || ascii(8, "mif1")) -> MessageType.IMAGE to "heic"
        ascii(4, "ftyp") && ascii(8, "3gp") -> MessageType.VIDEO to "3gp"
        ascii(4, "ftyp") -> MessageType.VIDEO to "mp4"
        startsWith(0, 0x1A, 0x45, 0xDF, 0xA3) -> MessageType.VIDEO to "webm"
        ascii(0, "OggS") -> MessageType.AUDIO to "ogg"
        ascii(0, "ID3") || startsWith(0, 0xFF, 0xFB) -> MessageType.AUDIO to "mp3"
        ascii(0, "#!AMR") -> MessageType.AUDIO to "amr"
        ascii(0, "%PDF") -> MessageType.FILE to "pdf"
        isApkBytes(bytes) -> MessageType.FILE to "apk"
        ascii(0, "PK") -> MessageType.FILE to "zip"
        else -> null
    }
}

/**
 * MIME type for a file name by its extension; an unknown extension falls back to the message type.
 */
fun mimeTypeForName(name: String, type: MessageType = MessageType.FILE): String =
    when (name.substringAfterLast('.', "").lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "heic" -> "image/heic"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "3gp" -> "video/3gpp"
        "m4a", "aac" -> "audio/mp4"
        "ogg", "opus" -> "audio/ogg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "amr" -> "audio/amr"
        "pdf" -> "application/pdf"
        "zip" -> "application/zip"
        "apk" -> "application/vnd.android.package-archive"
        "txt", "log" -> "text/plain"
        else -> when (type) {
            MessageType.IMAGE -> "image/jpeg"
            MessageType.VIDEO -> "video/mp4"
            MessageType.AUDIO -> "audio/mp4"
            else -> "application/octet-stream"
        }
    }

/**
 * File name for saving or forwarding a media message: the last segment of its local copy or URL,
 * with an extension for its type added when the segment has none.
 */
fun mediaFileName(message: ChatMessage, localMedia: String?): String {
    val source = localMedia?.takeIf { it.isNotBlank() && !isInlineImageData(it) } ?: message.mediaUrl.orEmpty()
    val segment = source.substringBefore('#').substringBefore('?').substringAfterLast('/')
        .takeUnless { isInlineImageData(source) }.orEmpty()
    if (segment.contains('.')) return segment
    val ext = when (message.type) {
        MessageType.IMAGE -> "jpg"
        MessageType.VIDEO -> "mp4"
        MessageType.AUDIO -> "m4a"
        else -> "bin"
    }
    return "${segment.ifBlank { "${message.type.name.lowercase()}_${message.timestamp}" }}.$ext"
}
