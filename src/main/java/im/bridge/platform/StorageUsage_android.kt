package im.bridge.platform

import im.bridge.AndroidAppContext
import im.bridge.database.mimeTypeForName
import java.io.File

private val MEDIA_PREFIXES = setOf("media", "camera", "voice")

/**
 * Sizes of the app's files and cache. Media (received files, camera shots, voice notes) is sorted
 * by file extension; the logs are the shared copies in cacheDir/logs. Before MainActivity sets the
 * app context every size is 0.
 */
fun measureStorageUsage(): StorageUsage {
    val context = AndroidAppContext.appContext ?: return StorageUsage()
    val logsDir = File(context.cacheDir, "logs")
    val media = (context.filesDir.walk() + context.cacheDir.walk())
        .filter { it.isFile && it.name.substringBefore('_') in MEDIA_PREFIXES }
        .groupBy { mimeTypeForName(it.name).substringBefore('/') }
        .mapValues { (_, files) -> files.sumOf { it.length() } }
    return StorageUsage(
        cacheBytes = context.cacheDir.sizeBytes(),
        filesBytes = context.filesDir.sizeBytes(),
        logsBytes = logsDir.sizeBytes(),
        photosBytes = media["image"] ?: 0,
        videosBytes = media["video"] ?: 0,
        audioBytes = media["audio"] ?: 0,
        docsBytes = media.filterKeys { it != "image" && it != "video" && it != "audio" }.values.sum(),
    )
}

private fun File.sizeBytes(): Long = walk().filter { it.isFile }.sumOf { it.length() }
