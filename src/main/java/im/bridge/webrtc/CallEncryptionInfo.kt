package im.bridge.webrtc

/**
 * Detailed encryption status of a call.
 */
data class CallEncryptionInfo(
    val dtlsState: String,           // e.g. "connected", "failed", "closed"
    val srtpCipher: String?,         // "AEAD_AES_256_GCM"
    val dtlsCipher: String?,         // negotiated DTLS cipher name
    val tlsVersion: String?,         // DTLS version hex (e.g. "FEFD" = 1.2, "FEFC" = 1.3)
    val route: String
) {
    /**
     * Requires connected DTLS and a non-blank SRTP cipher.
     */
    val isEncrypted: Boolean
        get() = dtlsState == "connected" && !srtpCipher.isNullOrBlank()

    val isBroken: Boolean
        get() = dtlsState == "failed" || dtlsState == "closed"

    /**
     * Unrecognised codes are shown as given; empty or absent gives null.
     */
    val dtlsVersionLabel: String?
        get() = when (tlsVersion?.uppercase()) {
            "FEFD" -> "DTLS 1.2"
            "FEFC" -> "DTLS 1.3"
            "" -> null
            null -> null
            else -> "DTLS $tlsVersion"
        }
}
