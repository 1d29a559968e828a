/*
 * Loads an image from a web URL, content URI, inline image data or local path off the main thread
 * and shows it in Compose, with a spinner while loading and a gallery icon when nothing could be
 * decoded. PlatformAsyncImage cleans the input, checks a bitmap cache shared across calls, then
 * tries the local file, then CacheManager, then a vault thumbnail, skipping each later step once a
 * bitmap exists. Local-file cache keys carry modification time and size, so a rewritten file
 * misses the cache.
 */
package im.bridge.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import im.bridge.database.LocalVault
import im.bridge.database.isInlineImageData
import im.bridge.platform.decodeImageBytes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Created once at file level, so every PlatformAsyncImage shares the same cached bitmaps.
 */
private val bitmapMemoryCache = BitmapMemoryCache()

/**
 * Web, content and inline sources are keyed by the string alone; local paths get a suffix, so
 * "/a/b.jpg" of 2048 bytes modified at 1000 gives "/a/b.jpg|1000|2048", and a missing file gives 0
 * for both.
 */
private fun memoryCacheKey(cleanUrlOrPath: String): String {
    if (cleanUrlOrPath.startsWith("http://") ||
        cleanUrlOrPath.startsWith("https://") ||
        cleanUrlOrPath.startsWith("content://") ||
        isInlineImageData(cleanUrlOrPath)
    ) {
        return cleanUrlOrPath
    }

    // A file: URI whose parse fails or has no path falls back to the string without its "file:"
    // prefix.
    val localPath = if (cleanUrlOrPath.startsWith("file:")) {
        try { Uri.parse(cleanUrlOrPath).path } catch (_: Exception) { null }
            ?: cleanUrlOrPath.removePrefix("file:")
    } else {
        cleanUrlOrPath
    }
    // Relative paths get a leading slash, the same rule PlatformAsyncImage uses when it opens the
    // file.
    val normalizedPath = if (localPath.startsWith("/")) localPath else "/$localPath"
    val file = File(normalizedPath)
    return "$cleanUrlOrPath|${file.lastModified()}|${file.length()}"
}

/**
 * Reads through LocalVault and decodes the bytes; if decoding returns null, or reading throws,
 * BitmapFactory reads the raw path instead, and null comes back only when that fails too.
 */
private fun decodeLocalFile(file: File): Bitmap? {
    return try {
        val bytes = LocalVault.readFile(file)
        decodeImageBytes(bytes) ?: BitmapFactory.decodeFile(file.absolutePath)
    } catch (_: Exception) {
        try {
            BitmapFactory.decodeFile(file.absolutePath)
        } catch (_: Exception) {
            null
        }
    }
}

@Composable
fun PlatformAsyncImage(
    urlOrPath: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    // Both states are keyed on urlOrPath, so a new source drops the old bitmap and shows the
    // spinner again.
    var bitmap by remember(urlOrPath) { mutableStateOf<Bitmap?>(null) }
    var isLoading by remember(urlOrPath) { mutableStateOf(true) }

    LaunchedEffect(urlOrPath) {
        isLoading = true
        withContext(Dispatchers.IO) {
            // Strip markdown link syntax before processing (only if it actually looks like markdown)
            val cleanUrlOrPath = if (!urlOrPath.startsWith("http") && !urlOrPath.startsWith("file:") && !urlOrPath.startsWith("content:") && !urlOrPath.startsWith("data:image")) {
                val mdRegex = Regex("""\[.*?\]\((.*?)\)""")
                // A markdown link such as "[x](/p/a.png)" yields "/p/a.png"; text without a link
                // is only trimmed.
                mdRegex.find(urlOrPath)?.groupValues?.get(1) ?: urlOrPath.trim()
            } else {
                urlOrPath.trim()
            }

            // A cache hit leaves bitmap non-null, which skips every load step below.
            bitmap = bitmapMemoryCache.get(memoryCacheKey(cleanUrlOrPath))

            // 1. Check if it's a local file URI
            if (bitmap == null && cleanUrlOrPath.startsWith("file:")) {
                val path = try { Uri.parse(cleanUrlOrPath).path } catch (_: Exception) { null } ?: cleanUrlOrPath.removePrefix("file:")
                val file = File(if (path.startsWith("/")) path else "/$path")
                if (file.exists()) {
                    bitmap = decodeLocalFile(file)
                }
            }
            // 2. Check if local file exists directly using given path
            else if (bitmap == null) {
                // Any other uncached string is tried as a path; a string that names no existing
                // file falls through to CacheManager.
                val file = File(if (cleanUrlOrPath.startsWith("/")) cleanUrlOrPath else "/$cleanUrlOrPath")
                if (file.exists()) {
                    bitmap = decodeLocalFile(file)
                }
            }

            // 3. Fall back to CacheManager for content URIs and HTTP URLs
            if (bitmap == null) {
                try {
                    // Any exception from resolving or decoding lands in the catch below rather
                    // than escaping the effect.
                    val result = CacheManager.resolveImageBytes(context, cleanUrlOrPath)
                    bitmap = decodeImageBytes(result.bytes)
                } catch (_: Exception) {
                    // CacheManager failed — this is a local path that doesn't exist
                    // Check if we have a thumbnail for locked files
                    val isLocked = cleanUrlOrPath.startsWith("/") && !File(cleanUrlOrPath).exists()
                    if (isLocked) {
                        // In this branch only paths under /images/ or /videos/ look for a
                        // thumbnail.
                        val thumbPath = if (cleanUrlOrPath.contains("/images/") || cleanUrlOrPath.contains("/videos/"))
                            LocalVault.getThumbnailPath(cleanUrlOrPath)
                        else null
                        val thumbFile = thumbPath?.let { File(it) }
                        if (thumbFile != null && thumbFile.exists()) {
                            bitmap = decodeLocalFile(thumbFile)
                        }
                    }
                }
            }

            // Also covers absolute paths in any directory and the case where CacheManager returned
            // bytes that did not decode.
            if (bitmap == null && cleanUrlOrPath.startsWith("/")) {
                val isLocked = !File(cleanUrlOrPath).exists()
                val thumbPath = if (isLocked)
                    LocalVault.getThumbnailPath(cleanUrlOrPath)
                else null
                val thumbFile = thumbPath?.let { File(it) }
                if (thumbFile != null && thumbFile.exists()) {
                    bitmap = decodeLocalFile(thumbFile)
                }
            }
            // Only decoded bitmaps are cached, so a failed source is tried again on the next
            // composition with a new key.
            bitmap?.let { bitmapMemoryCache.put(memoryCacheKey(cleanUrlOrPath), it) }
            isLoading = false
        }
    }

    // Copied to a local value so the delegated state can be smart-cast to non-null.
    val currentBmp = bitmap
    if (currentBmp != null) {
        Image(
            bitmap = currentBmp.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else if (isLoading) {
        Box(
            modifier = modifier.background(Color(0xFF1B272C)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color(0xFF00A884),
                strokeWidth = 2.dp
            )
        }
    } else {
        Box(
            modifier = modifier.background(Color(0xFF1B272C)),
            contentAlignment = Alignment.Center
        ) {
            WhatsAppGalleryIcon(
                Color.Gray,
                Modifier.size(36.dp)
            )
        }
    }
}
