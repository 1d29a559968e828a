/*
 * Runs after the local answer is applied. It marks the manager's answer as created, then passes
 * the SDP text to the local SDP callback with false.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class AnswerSetObserver(
    private val manager: AndroidWebRtcCallManager,
    private val ans: SessionDescription,
) : SdpObserver {
    override fun onSetSuccess() {
        manager.isAnswerCreated = true
        BridgeLog.i("BridgeWebRtc", "Local answer set! Emitting to signaling...")
        // If no callback is registered, the answer is not emitted, but isAnswerCreated stays set.
        manager.onLocalSdpCallback?.invoke(ans.description, false)
    }

    override fun onSetFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "Set local answer failure: $err") }

    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onCreateFailure(err: String?) {}
}
