/*
 * Handles the result of createAnswer: a created answer is passed to setLocalDescription with an
 * AnswerSetObserver bound to it, and a creation failure is only logged.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerCreatedObserver(
    private val pc: PeerConnection,
    private val manager: AndroidWebRtcCallManager,
) : SdpObserver {
    override fun onCreateSuccess(ans: SessionDescription?) {
        // A null answer ends the chain silently, so nothing is applied or sent.
        ans ?: return
        // The answer is applied locally before anything is sent. AnswerSetObserver then
        // emits it.
        pc.setLocalDescription(AnswerSetObserver(manager, ans), ans)
    }

    override fun onSetSuccess() {}

    override fun onSetFailure(err: String?) {}

    override fun onCreateFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "Create answer failure: $err") }
}
