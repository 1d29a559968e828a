/*
 * Handles the offer created for an ICE restart: on success it sets that offer as the local
 * description of the same PeerConnection through an inline observer. Only after that set succeeds
 * does it pass the offer's SDP text, with the flag true, to the manager's callback. Failures to
 * create or set are only logged.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Колбэк создания offer при ICE-рестарте: задаёт offer как local description,
 * а после успеха отдаёт его SDP в [AndroidWebRtcCallManager.onIceRestartSdpCallback] (transport-replace).
 */
internal class IceRestartSdpObserver(
    private val pc: PeerConnection,
    private val reason: String,
    private val manager: AndroidWebRtcCallManager
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {
        desc ?: return
        pc.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(description: SessionDescription?) {}
            override fun onSetSuccess() {
                BridgeLog.i("BridgeWebRtc", "ICE restart offer set ($reason): sending transport-replace")
                // The callback is read at this moment; if it is null, the offer is set locally but
                // not sent.
                manager.onIceRestartSdpCallback?.invoke(desc.description, true)
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "ICE restart: set local offer failed: $err") }
        }, desc)
    }
    override fun onCreateFailure(err: String?) { BridgeLog.e("BridgeWebRtc", "ICE restart: create offer failed: $err") }
    override fun onSetSuccess() {}
    override fun onSetFailure(error: String?) {}
}
