/*
 * Carries one Jingle call signal from a peer; sdp and candidate fields default to null, and reason
 * defaults to success.
 */
package im.bridge.network.xmpp

data class XmppJingleSignal(
    val fromJid: String,
    val sessionId: String,
    val action: String,
    val isVideo: Boolean = false,
    val reason: String = "success",
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int = 0,
    val rawXml: String = ""
)
