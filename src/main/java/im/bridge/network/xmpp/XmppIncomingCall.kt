package im.bridge.network.xmpp

/**
 * Only fromJid and sessionId are required; defaults describe an audio call.
 */
data class XmppIncomingCall(
    val fromJid: String,
    val sessionId: String,
    val isVideo: Boolean = false,
    /** Raw Jingle XML of the call. */
    val rawJingleXml: String = "",
    /** SDP of the Jingle session, if any. */
    val sdp: String? = null
)
