package im.bridge.database

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import im.bridge.BridgeLog
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Local-at-rest protection for data persisted on the device:
 *
 *   - string values        (prefixed ciphertext)
 *   - byte blobs           (magic-headed ciphertext)
 *   - downloaded files in filesDir (media_*), cache/ and cache/avatar_cache/
 *
 * Design:
 *   - A 32-byte data key protects everything. It is stored in SharedPreferences,
 *     wrapped by an AES master key held in the Android KeyStore.
 *   - The data key is only kept unwrapped in app process memory. A stolen file,
 *     backup or rooted file dump yields only ciphertext.
 *   - All operations run in-process and the layer degrades safely: if the vault
 *     is not initialised yet, reads pass data through untouched and writes are
 *     stored in plaintext.
 *
 * Format:
 *   strings:  "enc1:" + base64(iv ‖ ciphertext ‖ tag)     [prefix detects]
 *   blobs:    magic "BRV1" ‖ iv ‖ ciphertext ‖ tag          [magic detects]
 */
object LocalVault {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val MASTER_ALIAS = "bridge_vault_master_v1"
    private const val VAULT_PREFS = "bridge_vault"
    private const val PREF_WRAPPED_KEY = "wrapped_data_key"
    private const val PREF_FILES_MIGRATED = "files_migrated_v1"
    private const val STRING_PREFIX = "enc1:"
    /**
     * 12 bytes is the standard GCM nonce length; every ciphertext starts with this many IV bytes.
     */
    private const val IV_LEN = 12
    /**
     * A 128-bit tag adds 16 bytes after the ciphertext.
     */
    private const val TAG_BITS = 128
    private val FILE_MAGIC = byteArrayOf('B'.code.toByte(), 'R'.code.toByte(), 'V'.code.toByte(), '1'.code.toByte())

    private val random = SecureRandom()

    /**
     * Volatile so threads that don't take the init lock see the key once it is set.
     */
    @Volatile
    private var dataKey: SecretKey? = null

    /** True once the vault is initialised. Before that data is stored/served in plaintext. */
    val isReady: Boolean get() = dataKey != null

    /**
     * Call once, early. Idempotent and quick after first run.
     * Failure is non-fatal: the app keeps working in plaintext if the key cannot be prepared.
     */
    @Synchronized
    fun init(context: Context) {
        // The early return makes repeated calls cheap. Because of @Synchronized, concurrent first
        // calls cannot both create a data key.
        if (dataKey != null) return
        val appContext = context.applicationContext
        try {
            val prefs = appContext.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
            // If a wrapped key exists but the KeyStore entry is gone, a new master key is made
            // here. The unwrap below then fails and the vault stays in plaintext mode.
            val master = getOrCreateMasterKey()
            val wrapped = prefs.getString(PREF_WRAPPED_KEY, null)
            val key = if (wrapped != null) {
                SecretKeySpec(gcmDecrypt(master, Base64.decode(wrapped, Base64.NO_WRAP)), "AES")
            } else {
                // 32 random bytes make an AES-256 data key.
                val fresh = ByteArray(32).also { random.nextBytes(it) }
                // commit() writes synchronously, so the wrapped key is on disk before any data is
                // encrypted with it.
                prefs.edit().putString(
                    PREF_WRAPPED_KEY,
                    Base64.encodeToString(gcmEncrypt(master, fresh), Base64.NO_WRAP)
                ).commit()
                SecretKeySpec(fresh, "AES")
            }
            dataKey = key
            BridgeLog.i("BridgeVault", "Local vault ready")
        } catch (e: Exception) {
            // Keep running in plaintext-compatible mode.
            BridgeLog.e("BridgeVault", "Local vault unavailable: ${e.message}", e)
        }
    }

    private fun getOrCreateMasterKey(): SecretKey {
        // The AndroidKeyStore must be loaded with null before its entries can be read.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getEntry(MASTER_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                MASTER_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun gcmEncrypt(key: SecretKey, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // KeyStore keys are not SecretKeySpec and pick their own IV. Only the in-memory data key
        // gets a caller-chosen random IV.
        if (key is SecretKeySpec) {
            val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key) // hardware key generates its own IV
        }
        // cipher.iv returns the IV in both branches, so the layout is always iv ‖ ciphertext ‖
        // tag.
        return cipher.iv + cipher.doFinal(plain)
    }

    private fun gcmDecrypt(key: SecretKey, data: ByteArray, offset: Int = 0): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is read from data[offset, offset+12); the remainder is ciphertext plus tag. A
        // wrong key or altered bytes make doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, data, offset, IV_LEN))
        return cipher.doFinal(data, offset + IV_LEN, data.size - offset - IV_LEN)
    }

    // region string columns

    fun isEncryptedString(value: String): Boolean = value.startsWith(STRING_PREFIX)

    /** Encrypt a column value for storage. Pass-through when not ready. */
    fun encryptString(value: String): String {
        val key = dataKey ?: return value
        // A 10-byte value becomes 12+10+16 = 38 bytes, which is 52 base64 chars, plus the 5-char
        // prefix: 57 chars.
        return STRING_PREFIX + Base64.encodeToString(
            gcmEncrypt(key, value.encodeToByteArray()), Base64.NO_WRAP
        )
    }

    /** Decrypt a column value read from storage. Non-prefixed values are legacy plaintext. */
    fun decryptString(value: String): String? {
        // Any value beginning with the prefix is treated as ciphertext, even if it was stored as
        // plaintext.
        if (!isEncryptedString(value)) return value
        // Returns null, not the raw value, when ciphertext cannot be read. The same applies on
        // failure below.
        val key = dataKey ?: return null
        return try {
            gcmDecrypt(key, Base64.decode(value.substring(STRING_PREFIX.length), Base64.NO_WRAP))
                .decodeToString()
        } catch (e: Exception) {
            BridgeLog.e("BridgeVault", "String decrypt failed: ${e.message}")
            null
        }
    }
    // endregion

    // region file blobs

    fun isEncryptedBytes(data: ByteArray): Boolean =
        data.size >= FILE_MAGIC.size + IV_LEN && FILE_MAGIC.indices.all { data[it] == FILE_MAGIC[it] }

    /** Encrypt blob bytes for storage. Pass-through when not ready. */
    fun encryptBytes(plain: ByteArray): ByteArray {
        val key = dataKey ?: return plain
        // Each blob grows by 32 bytes: 4 magic, 12 IV and 16 tag.
        return FILE_MAGIC + gcmEncrypt(key, plain)
    }

    /** Decrypt blob bytes read from storage. Non-magic bytes are legacy plaintext. Throws if locked. */
    fun decryptBytes(data: ByteArray): ByteArray {
        if (!isEncryptedBytes(data)) return data
        // Unlike decryptString, a locked vault throws here instead of returning null.
        val key = dataKey ?: error("vault not ready")
        return gcmDecrypt(key, data, FILE_MAGIC.size)
    }

    /** Write [plain] to [file] encrypted (atomic via temp file). */
    fun writeFile(file: File, plain: ByteArray) {
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(encryptBytes(plain))
        if (!tmp.renameTo(file)) {
            file.delete(); tmp.renameTo(file)
        }
    }

    /** Where the thumbnail of the media file at [path] is kept, beside it. */
    fun getThumbnailPath(path: String): String = "$path.thumb"

    /** Read a vault-managed file, decrypting if needed (throws if locked and encrypted). */
    fun readFile(file: File): ByteArray = decryptBytes(file.readBytes())

    /** True if [file] starts with the encrypted-blob magic header (cheap, header-only read). */
    fun isEncryptedFile(file: File): Boolean = try {
        file.inputStream().use { input ->
            val head = ByteArray(FILE_MAGIC.size)
            // Only the 4-byte magic is checked. Short or unreadable files count as plaintext.
            input.read(head) == FILE_MAGIC.size && head.contentEquals(FILE_MAGIC)
        }
    } catch (e: Exception) {
        false
    }

    /** Encrypt an existing plaintext file in place (result is slightly larger).
     *  Skips already-encrypted files, so it is safe and idempotent. No-op if locked. */
    fun encryptFileInPlace(file: File): Boolean {
        // Returns true only when the file was actually rewritten.
        if (dataKey == null || !file.isFile || isEncryptedFile(file)) return false
        return try {
            writeFile(file, file.readBytes())
            true
        } catch (e: Exception) {
            BridgeLog.e("BridgeVault", "Encrypt in place failed for ${file.name}: ${e.message}")
            false
        }
    }

    /**
     * Materialise a decrypted copy for instant-open only. The copy lives in a
     * single dedicated cache directory that is wiped before every use.
     */
    fun plainCopyForExternalApp(context: Context, file: File): File {
        val openDir = File(context.cacheDir, "open").apply { mkdirs() }
        // Clearing the directory first leaves at most one decrypted copy in it.
        openDir.listFiles()?.forEach { it.delete() }
        val plain = if (isEncryptedFile(file)) readFile(file) else file.readBytes()
        val name = file.name.let { original ->
            val magicType = sniffMediaType(plain)?.second
            val extension = original.substringAfterLast('.', "").lowercase()
            // A detected apk/pdf/zip type replaces a missing or different extension. Other
            // detected types are used only when the extension is blank, e.g. "report" becomes
            // "report.pdf".
            if (
                magicType != null && (
                    extension.isBlank() ||
                    (magicType == "apk" && extension != "apk") ||
                    (magicType == "pdf" && extension != "pdf") ||
                    (magicType == "zip" && extension != "zip")
                )
            ) {
                "${original.substringBeforeLast('.').ifBlank { "app" }}.${magicType}"
            } else {
                original
            }
        }
        val out = File(openDir, name)
        out.writeBytes(plain)
        return out
    }

    /**
     * One-time background migration: wipes the open-file cache and
     * encrypts media/cache/avatar files that are still plaintext.
     * Safe to call every start – guarded by a pref flag + per-file magic check.
     */
    fun migrateFilesOnce(context: Context) {
        val appContext = context.applicationContext
        if (dataKey == null) return
        val prefs = appContext.getSharedPreferences(VAULT_PREFS, Context.MODE_PRIVATE)
        // This runs on every start, even after migration is done.
        File(appContext.cacheDir, "open").listFiles()?.forEach { it.delete() } // drop leftover decrypted copies
        if (prefs.getBoolean(PREF_FILES_MIGRATED, false)) return
        // Off the main thread: a large existing media store can take a while to walk.
        Thread {
            val targets = mutableListOf<File>()
            appContext.filesDir.listFiles()?.forEach { f ->
                if (f.isFile && f.name.startsWith("media_")) targets += f
            }
            // The "open" and "avatar_cache" directories are skipped by isFile. The .tmp files are
            // writeFile temporaries.
            appContext.cacheDir.listFiles()?.forEach { f ->
                if (f.isFile && !f.name.endsWith(".apk") && !f.name.endsWith(".tmp")) targets += f
            }
            File(appContext.cacheDir, "avatar_cache").listFiles()?.forEach { f ->
                if (f.isFile) targets += f
            }
            val encrypted = targets.count { encryptFileInPlace(it) }
            // The flag is set even if some files failed. If the thread dies before this line, the
            // next start repeats the walk and skips files already encrypted.
            prefs.edit().putBoolean(PREF_FILES_MIGRATED, true).apply()
            BridgeLog.i("BridgeVault", "Migrated $encrypted media files to encrypted storage")
        }.apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            name = "vault-migrate"
            start()
        }
    }
    // endregion
}
