/*
 * Tests LocalVault and PlatformSettingsStorage. Strings and files are stored sealed and read back
 * whole. Settings are kept sealed in SharedPreferences, and large "db_" values go to BlobStore
 * instead. Reading through a new PlatformSettingsStorage shows that the data survives outside any
 * one instance.
 */
package im.bridge.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlatformStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun vault() {
        TestAndroidKeyStore.install()
        // The vault is set up after the test key store is installed.
        LocalVault.init(context)
    }

    @Test
    fun vaultSealsAndOpensStringsAndFiles() {
        val sealed = LocalVault.encryptString("meet at noon")
        assertTrue(sealed.startsWith("enc1:"))
        assertFalse(sealed.contains("noon"))
        assertEquals("meet at noon", LocalVault.decryptString(sealed))
        // A sealed string too short to be valid decrypts to null and does not throw.
        assertEquals(null, LocalVault.decryptString("enc1:AAAA"))

        val file = File(context.filesDir, "media_note.txt")
        val plain = "voice note bytes".encodeToByteArray()
        LocalVault.writeFile(file, plain)
        assertTrue(LocalVault.isEncryptedFile(file))
        // ISO_8859_1 maps each byte to one character, so this searches the raw file bytes for the
        // plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("voice note"))
        assertArrayEquals(plain, LocalVault.readFile(file))
    }

    @Test
    fun settingsAndLargeValuesAreKeptSealed() {
        val storage = PlatformSettingsStorage(context)
        storage.putString("cfg_server_host", "chat.example")
        storage.putInt("cfg_server_port", 5281)
        storage.putString("db_conversations_v1_storage_test", "[{\"id\":\"c1\"}]")

        // Reads the underlying preferences file directly, to see what is actually stored there.
        val raw = context.getSharedPreferences("bridge_kmp_settings", Context.MODE_PRIVATE)
        assertTrue(raw.getString("cfg_server_host", "")!!.startsWith("enc1:"))
        // The conversation key is not in the preferences file. BlobStore claims the key, so the
        // value is kept there.
        assertFalse(raw.contains("db_conversations_v1_storage_test"))
        assertTrue(BlobStore.handles("db_conversations_v1_storage_test"))

        val reopened = PlatformSettingsStorage(context)
        assertEquals("chat.example", reopened.getString("cfg_server_host", ""))
        assertEquals(5281, reopened.getInt("cfg_server_port", 0))
        assertEquals("[{\"id\":\"c1\"}]", reopened.getString("db_conversations_v1_storage_test", ""))
        // A missing key returns the given default.
        assertEquals("fallback", reopened.getString("cfg_missing", "fallback"))
    }
}
