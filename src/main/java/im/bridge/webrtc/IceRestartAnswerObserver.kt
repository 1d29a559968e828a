/*
 * Handles the answer created during an ICE restart. The answer is set as the local description
 * through an IceRestartAnswerSetObserver, which sends it on, and a creation failure is logged.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class IceRestartAnswerObserver(
    private val pc: PeerConnection,
    private val manager: AndroidWebRtcCallManager,
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) {
        // A null description stops the restart answer here without any log entry.
        sessionDescription ?: return
        pc.setLocalDescription(IceRestartAnswerSetObserver(manager, sessionDescription), sessionDescription)
    }

    override fun onSetSuccess() {}

    override fun onSetFailure(err: String?) {}

    override fun onCreateFailure(err: String?) {
        BridgeLog.e("BridgeWebRtc", "ICE restart: create answer failed: $err")
    }
}
