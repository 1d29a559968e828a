/*
 * Per-category byte counts of storage use, each defaulting to zero so a partial measurement can be
 * built.
 */
package im.bridge.platform

data class StorageUsage(
    val cacheBytes: Long = 0,
    val filesBytes: Long = 0,
    val logsBytes: Long = 0,
    val photosBytes: Long = 0,
    val videosBytes: Long = 0,
    val audioBytes: Long = 0,
    val docsBytes: Long = 0,
)
