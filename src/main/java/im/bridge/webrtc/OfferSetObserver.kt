/*
 * Runs once the local offer is applied and passes its SDP text to the manager's local SDP callback
 * with true, where answers pass false.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class OfferSetObserver(
    private val manager: AndroidWebRtcCallManager,
    private val desc: SessionDescription,
) : SdpObserver {
    override fun onSetSuccess() {
        BridgeLog.i("BridgeWebRtc", "Local offer set! Emitting to signaling...")
        manager.onLocalSdpCallback?.invoke(desc.description, true)
    }

    /**
     * On failure nothing is emitted, so this offer never reaches signaling.
     */
    override fun onSetFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "Set local desc failure: $err") }

    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onCreateFailure(err: String?) {}
}
