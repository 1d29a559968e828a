package im.bridge.database

import android.content.Context
import android.content.SharedPreferences
import im.bridge.BridgeLog

/**
 * Android: SharedPreferences-backed implementation for simple key-value settings.
 *
 * **Encryption boundary**: **string** values are encrypted at rest via [LocalVault];
 * keys handled by [BlobStore] are stored there instead. Booleans / ints remain
 * plaintext.
 *
 * If [LocalVault.decryptString] returns `null`, `getString` falls back to the
 * caller-provided default.
 */
class PlatformSettingsStorage(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("bridge_kmp_settings", Context.MODE_PRIVATE)

    init {
        // The vault must be initialised first: migrateStringsOnce returns without setting its flag
        // while the vault isn't ready.
        LocalVault.init(context)
        migrateStringsOnce(prefs)
        BlobStore.init(context, prefs)
        LocalVault.migrateFilesOnce(context)
    }

    fun getString(key: String, default: String): String {
        // Keys owned by BlobStore never touch prefs, so they skip vault encryption here.
        if (BlobStore.handles(key)) return BlobStore.get(key) ?: default
        val stored = prefs.getString(key, null) ?: return default
        // A value that fails to decrypt yields the default, never the stored text.
        return LocalVault.decryptString(stored) ?: default
    }

    fun putString(key: String, value: String) {
        if (BlobStore.handles(key)) {
            BlobStore.put(key, value)
            return
        }
        prefs.edit().putString(key, LocalVault.encryptString(value)).apply()
    }

    fun getInt(key: String, default: Int): Int {
        return prefs.getInt(key, default)
    }

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return prefs.getBoolean(key, default)
    }

    fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    private companion object {
        @Volatile
        private var migrated = false

        /**
         * One-time scan: any plaintext String currently stored in SharedPreferences
         * is rewritten as ciphertext. Booleans/ints are left alone (by design).
         * Skipped (and retried on a later call) while [LocalVault] is not ready.
         */
        @Synchronized
        fun migrateStringsOnce(prefs: SharedPreferences) {
            // The flag lives in the companion, so the scan completes at most once per process
            // across all instances.
            if (migrated || !LocalVault.isReady) return
            val editor = prefs.edit()
            var touched = 0
            for ((key, value) in prefs.all) {
                // Already-encrypted values are skipped so that a later scan never encrypts them
                // twice.
                if (value is String && !LocalVault.isEncryptedString(value)) {
                    editor.putString(key, LocalVault.encryptString(value))
                    touched++
                }
            }
            // commit writes synchronously, so the rewritten values are saved before the flag is
            // set.
            if (touched > 0) editor.commit()
            if (touched > 0) {
                BridgeLog.i("BridgeVault", "Encrypted $touched stored values")
            }
            migrated = true
        }
    }
}
