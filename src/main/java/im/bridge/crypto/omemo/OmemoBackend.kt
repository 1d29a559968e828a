/*
 * Defines what OmemoService needs from a crypto provider: Signal sessions per JID and device id,
 * wrapping and unwrapping of message keys, the local identity and its publishable bundle, and
 * AES-GCM with the tag kept at the end of the ciphertext.
 */
package im.bridge.crypto.omemo

/** OMEMO primitives: Signal sessions, local device identity and AES-GCM. */
interface OmemoBackend {
    fun hasSession(jid: String, deviceId: Int): Boolean
    fun buildSession(jid: String, deviceId: Int, bundle: OmemoBundle): Boolean
    fun encryptKey(jid: String, deviceId: Int, keyMaterial: ByteArray): OmemoEncryptedKey?
    fun decryptKey(jid: String, deviceId: Int, data: ByteArray, isPreKey: Boolean): ByteArray?
    val deviceId: Int
    fun ownFingerprint(): String
    fun identityFingerprint(jid: String, deviceId: Int): String?
    fun bundle(): OmemoBundle
    fun randomBytes(count: Int): ByteArray
    fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray
    fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipherWithTag: ByteArray): ByteArray?

    fun takeRepublishNeeded(): Boolean

    fun deleteSession(jid: String, deviceId: Int) {}
}
