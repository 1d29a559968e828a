/*
 * Requests an ICE restart, passing the label "ICE FAILED".
 */
package im.bridge.webrtc

internal fun AndroidWebRtcCallManager.requestIceFailedRestart() {
    requestIceRestart("ICE FAILED")
}
