package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Collect avatar updates from [client].
 *
 * If the incoming URL is an inline image, we decode the Base64 payload,
 * persist it as a file in the media cache, and replace the URL with the
 * local file path.
 */
suspend fun ChatRepository.collectAvatarUpdates(client: XmppClient) {
    client.avatarUpdates.collect { (jid, rawUrl) ->
        BridgeLog.i("BridgeRepo", "Updating avatar for $jid -> ${rawUrl.take(60)}...")
        var finalAvatarUrl = rawUrl

        // Try caching inline Base64 images to a local file
        if (isInlineImageData(rawUrl)) {
            try {
                // The payload is everything after the first comma; with no comma, the whole string
                // is decoded as Base64.
                val base64Part = if (rawUrl.contains(",")) {
                    rawUrl.substringAfter(",")
                } else {
                    rawUrl
                }
                // Remove whitespaces or newlines if any
                val cleanBase64 = base64Part.filterNot { it.isWhitespace() }
                @OptIn(ExperimentalEncodingApi::class)
                val bytes = Base64.decode(cleanBase64)
                val safeJid = jid.substringBefore("/").replace("@", "_").replace(".", "_")
                // Hashing the bytes gives changed avatar data a new file name, e.g. hash -1 gives
                // "ffffffff".
                val hash = bytes.contentHashCode().toUInt().toString(16)
                val filename = "avatar_${safeJid}_$hash.jpg"
                // With no mediaPicker or a null save result, the raw URL is kept.
                mediaPicker?.saveCacheFile(bytes, filename)?.let { finalAvatarUrl = it }
            } catch (e: Exception) {
                BridgeLog.w("BridgeRepo", "Failed to cache Base64 avatar to file: ${e.message}")
            }
        }

        updateAvatarForJid(jid, finalAvatarUrl)
    }
}
