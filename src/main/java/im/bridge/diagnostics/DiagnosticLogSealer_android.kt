/*
 * Compresses a log with gzip and encrypts it with a new AES-256-GCM key for each call. That AES
 * key is wrapped with the given RSA public key using OAEP with SHA-256, and the parts are packed
 * into one framed byte array. To read it back, the RSA private key unwraps the AES key, and the IV
 * stored in the frame decrypts the rest.
 */
package im.bridge.diagnostics

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlin.text.Charsets

fun sealDiagnosticLog(plain: ByteArray, publicKeyBase64: String): ByteArray {
    val gz = ByteArrayOutputStream()
    // use closes the gzip stream, which writes the gzip trailer; reading gz before the close would
    // give incomplete output.
    GZIPOutputStream(gz).use { it.write(plain) }
    val compressed = gz.toByteArray()

    val keyFactory = KeyFactory.getInstance("RSA")
    // Throws if the text is not valid Base64 or does not decode to an X.509-encoded RSA key.
    val publicKey = keyFactory.generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))
    )
    val aesKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
        init(
            Cipher.ENCRYPT_MODE,
            publicKey,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        )
    }.doFinal(aesKey.encoded)

    // The IV is random and 12 bytes long; the key is also new on every call, so no IV is used
    // twice with the same key.
    val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
    // GCM adds a 16-byte tag to the ciphertext; with a 2048-bit RSA key the frame is 7 + 256 + 12
    // + compressed size + 16 bytes.
    val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
    }.doFinal(compressed)

    // Layout: magic (4) + version (1) + wrapped key length (2) + wrapped key + IV + ciphertext
    return ByteBuffer.allocate(5 + 2 + wrapped.size + iv.size + ciphertext.size)
        .put("BRDG".toByteArray(Charsets.US_ASCII))
        .put(1)
        .putShort(wrapped.size.toShort())
        .put(wrapped)
        .put(iv)
        .put(ciphertext)
        .array()
}
