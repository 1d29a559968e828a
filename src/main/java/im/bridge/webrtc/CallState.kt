/*
 * Lists the stages of a call; CallSession starts in CONNECTING by default.
 */
package im.bridge.webrtc

enum class CallState {
    IDLE, CONNECTING, RINGING, CONNECTED, ENDED
}
