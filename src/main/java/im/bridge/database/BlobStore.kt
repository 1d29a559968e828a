/*
 * Keeps chosen large string values (message and conversation keys and some omemo2_ keys) as one
 * file per key instead of in SharedPreferences. init must succeed before handles returns true, and
 * on first run it moves matching string entries out of prefs into files. get looks in the
 * in-memory cache, then in values still waiting to be written, then in the file. put updates the
 * cache and the waiting map at once and queues at most one writer task per key. That task loops
 * until the last value put for the key is on disk.
 */
package im.bridge.database

import android.content.Context
import android.content.SharedPreferences
import im.bridge.BridgeLog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * File store for large values: kv/<sha256(key)>.bin, encrypted through
 * LocalVault, written by a single writer thread.
 */
internal object BlobStore {

    private const val PREF_MIGRATED = "kv_blobs_migrated_v1"

    // omemo2_* keys with one of these suffixes are stored as blobs.
    private val OMEMO_SUFFIXES = listOf(
        "_sessions", "_prekeys", "_signed_prekeys", "_identities"
    )

    /**
     * Message and conversation keys match by prefix alone, but omemo2_ keys also need a listed
     * suffix: "omemo2_a_sessions" matches, "omemo2_a" does not.
     */
    private fun isBlobKey(key: String): Boolean =
        key.startsWith("db_messages_v1_") ||
            key.startsWith("db_conversations_v1") ||
            (key.startsWith("omemo2_") && OMEMO_SUFFIXES.any(key::endsWith))
    /**
     * Values longer than this many characters are never cached and are read from pending or from
     * disk.
     */
    private const val CACHE_LIMIT = 256 * 1024

    @Volatile
    private var ready = false
    private lateinit var dir: File

    private val cache = ConcurrentHashMap<String, String>()
    /**
     * Holds values put but maybe not yet written, so get sees a put before its file exists.
     */
    private val pending = ConcurrentHashMap<String, String>()

    private val writer = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bridge-kv-writer").apply { isDaemon = true }
    }

    fun handles(key: String): Boolean = ready && isBlobKey(key)

    @Synchronized
    fun init(context: Context, prefs: SharedPreferences) {
        // A repeat call, or a call before LocalVault is ready, does nothing and leaves ready
        // false, so a later call can finish setup.
        if (ready || !LocalVault.isReady) return
        dir = File(context.applicationContext.filesDir, "kv").apply { mkdirs() }
        // The stored flag limits the migration to a single run per prefs file.
        if (!prefs.getBoolean(PREF_MIGRATED, false)) migrateFromPrefs(prefs)
        ready = true
    }

    private fun migrateFromPrefs(prefs: SharedPreferences) {
        val editor = prefs.edit()
        var moved = 0
        for ((key, value) in prefs.all) {
            if (value !is String || !isBlobKey(key)) continue
            // An entry that fails to decrypt is still removed from prefs and counted, but no file
            // is written for it.
            LocalVault.decryptString(value)?.let { writeFile(key, it) }
            editor.remove(key)
            moved++
        }
        // commit writes synchronously, so the removals and flag are saved before ready turns true.
        editor.putBoolean(PREF_MIGRATED, true).commit()
        BridgeLog.i("BridgeStorage", "Moved $moved large values from prefs to files")
    }

    fun get(key: String): String? {
        cache[key]?.let { return it }
        pending[key]?.let { return it }
        val file = fileFor(key)
        // No file means the key was never written or was cleared by an empty put.
        if (!file.isFile) return null
        return try {
            val value = LocalVault.readFile(file).decodeToString()
            // A put made during the read is newer than the file: its value is not overwritten in
            // the cache, and while its write is queued the file's value is not cached at all.
            if (value.length <= CACHE_LIMIT && !pending.containsKey(key)) cache.putIfAbsent(key, value)
            value
        } catch (e: Exception) {
            BridgeLog.e("BridgeStorage", "Read failed for ${file.name}: ${e.message}")
            null
        }
    }

    fun put(key: String, value: String) {
        if (value.length <= CACHE_LIMIT) {
            cache[key] = value
        } else {
            // Dropping the old cached entry stops get from returning an older, smaller value.
            cache.remove(key)
        }
        // A non-null previous value means a task is already queued and will pick this value up on
        // its next loop.
        if (pending.put(key, value) != null) return // a write is queued
        writer.execute {
            while (true) {
                val latest = pending[key] ?: return@execute
                writeFile(key, latest)
                // Succeeds only if no newer put came in during the write; for example, put A, then
                // put B mid-write, so remove(A) fails and the loop writes B.
                if (pending.remove(key, latest)) return@execute
            }
        }
    }

    private fun writeFile(key: String, value: String) {
        val file = fileFor(key)
        try {
            // An empty value deletes the file, so a later get returns null, not an empty string.
            if (value.isEmpty()) {
                file.delete()
            } else {
                LocalVault.writeFile(file, value.encodeToByteArray())
            }
        } catch (e: Exception) {
            BridgeLog.e("BridgeStorage", "Write failed for ${file.name}: ${e.message}")
        }
    }

    private fun fileFor(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.encodeToByteArray())
        // A 32-byte digest gives 64 hex characters, so every key maps to a fixed-length file name.
        val name = digest.joinToString("") { "%02x".format(it) } + ".bin"
        return File(dir, name)
    }
}
