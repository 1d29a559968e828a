package im.bridge.crypto

/** A contact's device read from a scanned pairing QR code, see [OmemoCrypto.parsePairingUri]. */
data class OmemoPairingUri(
    val jid: String,
    val deviceId: Int,
    val fingerprint: String
)
