/*
 * Handles the result of createOffer. The new offer is applied locally via OfferSetObserver, which
 * emits it only after that succeeds, and failures are logged.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class OfferCreatedObserver(
    private val pc: PeerConnection,
    private val manager: AndroidWebRtcCallManager,
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        // Null offers are dropped without logging.
        desc ?: return
        pc.setLocalDescription(OfferSetObserver(manager, desc), desc)
    }

    override fun onSetSuccess() {}

    override fun onSetFailure(err: String?) {}

    override fun onCreateFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "Create offer failure: $err") }
}
