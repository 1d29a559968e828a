package im.bridge.crypto

import kotlinx.serialization.Serializable

// Device information for OMEMO
@Serializable
data class OmemoDevice(
    val deviceId: Int,
    val fingerprint: String,
    val status: OmemoTrustStatus = OmemoTrustStatus.TRUSTED,
    val label: String = "Android Device #$deviceId",
    val lastSeenTimestamp: Long = 0L
)
