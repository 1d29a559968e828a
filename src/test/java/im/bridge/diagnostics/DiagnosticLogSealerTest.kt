/*
 * Checks that sealDiagnosticLog hides the log and that the private key opens it, by taking the
 * output apart by hand. The layout is: "BRDG" in ASCII, one more byte that the test skips, a
 * big-endian 16-bit length, the RSA-OAEP (SHA-256) wrapped AES key, a 12-byte IV, then an AES-GCM
 * body with a 128-bit tag. The body decrypts to a gzip stream holding the original log.
 */
package im.bridge.diagnostics

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

class DiagnosticLogSealerTest {
    @Test
    fun sealedLogCarriesNoPlainTextAndOpensWithThePrivateKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
        // 40 copies of one line, containing a login name that must not appear in the sealed
        // output.
        val log = "[INFO][BridgeXmpp] login alice@chat.example ok\n".repeat(40).encodeToByteArray()

        val sealed = sealDiagnosticLog(log, Base64.getEncoder().encodeToString(keys.public.encoded))
        assertEquals("BRDG", String(sealed, 0, 4, Charsets.US_ASCII))
        assertFalse(String(sealed, Charsets.ISO_8859_1).contains("alice"))

        // Offset 5 skips the four magic bytes and the one unchecked byte. ByteBuffer reads
        // big-endian by default.
        val buf = ByteBuffer.wrap(sealed, 5, sealed.size - 5)
        val wrapped = ByteArray(buf.short.toInt()).also { buf.get(it) }
        val iv = ByteArray(12).also { buf.get(it) }
        val body = ByteArray(buf.remaining()).also { buf.get(it) }
        val aesKey = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
            init(Cipher.DECRYPT_MODE, keys.private,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        }.doFinal(wrapped)
        val gz = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(body)
        // The gunzipped plaintext must equal the input log byte for byte.
        assertArrayEquals(log, GZIPInputStream(gz.inputStream()).readBytes())
    }
}
