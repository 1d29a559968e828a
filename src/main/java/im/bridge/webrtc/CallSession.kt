package im.bridge.webrtc

/**
 * Active call session data, including the computed security code and encryption info.
 */
data class CallSession(
    val conversationId: String,
    val displayName: String,
    val type: CallType,
    val state: CallState = CallState.CONNECTING,
    val durationSeconds: Int = 0,
    val isMicMuted: Boolean = false,
    val isSpeakerOn: Boolean = true,
    val isCameraEnabled: Boolean = true,
    val isFrontCamera: Boolean = true,
    val localVideoTrack: Any? = null,
    val remoteVideoTrack: Any? = null,
    // Statistics
    val bytesSent: Long = 0,
    val bytesReceived: Long = 0,
    val bitrateKbps: Int = 0,
    val transportType: String = "TURN/TLS (Port 5349)",
    val securityCode: String? = null,
    val encryption: CallEncryptionInfo? = null
)
