package im.bridge.crypto

import java.security.MessageDigest

/** Hashing, hex and the OMEMO pairing link (`xmpp:jid?omemo-sid-<deviceId>=<fingerprint>`). */
object OmemoCrypto {
    private val PAIRING = Regex("(?i)xmpp:(?://)?([^@/?\\s]+@[^/?\\s]+)\\?omemo-sid-(\\d+)=([0-9a-f]{64})")

    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    fun bytesToHex(bytes: ByteArray): String =
        bytes.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    fun buildPairingUri(jid: String, deviceId: Int, fingerprint: String): String =
        "xmpp:$jid?omemo-sid-$deviceId=${fingerprint.replace(" ", "").lowercase()}"

    /** Null unless [raw] is a pairing link with a JID, a positive device id and a 64-hex fingerprint. */
    fun parsePairingUri(raw: String): OmemoPairingUri? {
        val m = PAIRING.matchEntire(raw.trim()) ?: return null
        val deviceId = m.groupValues[2].toIntOrNull()?.takeIf { it > 0 } ?: return null
        return OmemoPairingUri(m.groupValues[1].lowercase(), deviceId, m.groupValues[3].lowercase())
    }
}
