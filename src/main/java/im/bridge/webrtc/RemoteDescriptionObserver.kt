/*
 * Runs after a remote description is applied. It first drains the ICE candidates the manager
 * queued early. It then either answers a remote offer through the AnswerCreatedObserver chain or,
 * for a remote answer, marks the call connected and starts the timer.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class RemoteDescriptionObserver(
    private val isOffer: Boolean,
    private val manager: AndroidWebRtcCallManager,
    private val normalizedSdp: String,
    private val pc: PeerConnection,
) : SdpObserver {
    override fun onSetSuccess() {
        BridgeLog.i("BridgeWebRtc", "Remote description set successfully (isOffer=$isOffer)!")
        // Candidates that arrived before the remote description can be applied now.
        synchronized(manager.pendingIceCandidates) {
            for (cand in manager.pendingIceCandidates) {
                try {
                    pc.addIceCandidate(cand)
                    BridgeLog.i("BridgeWebRtc", "Flushed early ICE candidate: ${cand.sdpMid}:${cand.sdpMLineIndex}")
                } catch (e: Exception) {
                    BridgeLog.e("BridgeWebRtc", "Failed to flush candidate: ${e.message}")
                }
            }
            manager.pendingIceCandidates.clear()
        }

        if (isOffer) {
            // Video is requested when the session is a video call or the remote SDP contains a
            // video m-line, while audio is always requested.
            val isVideo = manager._currentSession.value?.type == CallType.VIDEO || normalizedSdp.contains("m=video")
            val mediaCons = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                if (isVideo) mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            pc.createAnswer(AnswerCreatedObserver(pc, manager), mediaCons)
        } else {
            manager.initialRemoteAnswerApplied = true
            // With no current session, copy is skipped and the session stays null, yet startTimer
            // still runs.
            manager._currentSession.value = manager._currentSession.value?.copy(state = CallState.CONNECTED)
            manager.startTimer()
        }
    }

    override fun onSetFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "Set remote desc failure: $err") }

    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onCreateFailure(err: String?) {}
}
