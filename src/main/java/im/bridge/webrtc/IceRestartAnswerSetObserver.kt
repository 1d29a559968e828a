package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class IceRestartAnswerSetObserver(
    private val manager: AndroidWebRtcCallManager,
    private val ans: SessionDescription,
) : SdpObserver {
    override fun onSetSuccess() {
        BridgeLog.i("BridgeWebRtc", "ICE restart answer set: sending transport-accept")
        // The answer is sent only once it is applied locally. False marks it as an answer, as in
        // AnswerSetObserver; offers pass true.
        manager.onIceRestartSdpCallback?.invoke(ans.description, false)
    }

    override fun onSetFailure(err: String?) {
        // A failed set only logs, so no transport-accept is sent for this restart.
        BridgeLog.e("BridgeWebRtc", "ICE restart: set local answer failed: $err")
    }

    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onCreateFailure(err: String?) {}
}
