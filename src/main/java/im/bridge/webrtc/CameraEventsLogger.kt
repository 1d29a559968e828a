/*
 * Receives camera capturer lifecycle events and only writes them to the log. Errors go at error
 * level, disconnects and freezes as warnings, and opening, first frame and close as info. No event
 * changes call state.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import org.webrtc.CameraVideoCapturer

internal class CameraEventsLogger : CameraVideoCapturer.CameraEventsHandler {
    override fun onCameraError(errorDescription: String?) { BridgeLog.e("BridgeWebRtc", "Camera error: $errorDescription") }

    override fun onCameraDisconnected() { BridgeLog.w("BridgeWebRtc", "Camera disconnected") }

    override fun onCameraFreezed(errorDescription: String?) { BridgeLog.w("BridgeWebRtc", "Camera freezed: $errorDescription") }

    override fun onCameraOpening(cameraName: String?) { BridgeLog.i("BridgeWebRtc", "Camera opening: $cameraName") }

    override fun onFirstFrameAvailable() { BridgeLog.i("BridgeWebRtc", "First camera frame available!") }

    override fun onCameraClosed() { BridgeLog.i("BridgeWebRtc", "Camera closed") }
}
