package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.network.xmpp.XmppClient
import im.bridge.webrtc.CallType
import im.bridge.webrtc.WebRtcCallManager

/**
 * Sends the local SDP to the active call target as a Jingle session-initiate
 * (offer) or session-accept (answer). Does nothing without an active call target and SID.
 */
suspend fun sendJingleOfferOrAnswer(
    activeCallTargetJid: MutableState<String?>,
    activeCallSid: MutableState<String?>,
    callManager: WebRtcCallManager,
    sdp: String,
    isOffer: Boolean,
    xmppClient: XmppClient
) {
    val targetJid = activeCallTargetJid.value ?: return
    val sid = activeCallSid.value ?: return
    // Video is sent if either the session type is video or the SDP carries a video media line, so
    // SDP alone can mark a call as video.
    val isVideo = callManager.currentSession.value?.type == CallType.VIDEO || sdp.contains("m=video")

    if (isOffer) {
        xmppClient.sendJingleInitiate(targetJid, isVideo, sdp, sid)
    } else {
        xmppClient.sendJingleAccept(targetJid, sid, sdp, isVideo)
    }
}
