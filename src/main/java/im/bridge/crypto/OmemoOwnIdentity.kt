package im.bridge.crypto

/** This account's OMEMO device as shown to the user (own QR code and fingerprint). */
data class OmemoOwnIdentity(
    val jid: String,
    val deviceId: Int,
    val label: String,
    val fingerprint: String
)
