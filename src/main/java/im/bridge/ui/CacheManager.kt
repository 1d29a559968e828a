package im.bridge.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import im.bridge.crypto.OmemoCrypto
import im.bridge.database.LocalVault
import im.bridge.database.isInlineImageData
import java.io.File
import java.io.FileNotFoundException
import java.net.URL

/** Decoded images kept in memory, up to an eighth of the heap, weighed by their pixel bytes. */
class BitmapMemoryCache : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}

/**
 * Image bytes that are not a local file: content URIs, inline data: images, and http(s) URLs,
 * which are fetched once and then read from the vault-encrypted cache folder. Throws when the
 * source cannot be read.
 */
object CacheManager {
    class ImageBytes(val bytes: ByteArray)

    fun resolveImageBytes(context: Context, urlOrPath: String): ImageBytes = ImageBytes(
        when {
            urlOrPath.startsWith("content:") ->
                context.contentResolver.openInputStream(Uri.parse(urlOrPath))?.use { it.readBytes() }
                    ?: throw FileNotFoundException(urlOrPath)
            isInlineImageData(urlOrPath) -> Base64.decode(urlOrPath.substringAfter(','), Base64.DEFAULT)
            urlOrPath.startsWith("http://") || urlOrPath.startsWith("https://") -> {
                val name = OmemoCrypto.bytesToHex(OmemoCrypto.sha256(urlOrPath.toByteArray()))
                val file = File(File(context.cacheDir, "images"), name)
                if (file.exists()) {
                    LocalVault.readFile(file)
                } else {
                    URL(urlOrPath).readBytes().also { file.parentFile?.mkdirs(); LocalVault.writeFile(file, it) }
                }
            }
            else -> throw FileNotFoundException(urlOrPath)
        }
    )
}
