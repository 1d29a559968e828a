package im.bridge.crypto.omemo

/** A peer device and its fingerprint, if known. */
data class OmemoDeviceInfo(
    val deviceId: Int,
    val fingerprint: String?,
)
