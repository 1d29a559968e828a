/*
 * Tells a CallSession whether the call is audio-only or video.
 */
package im.bridge.webrtc

enum class CallType {
    AUDIO, VIDEO
}
