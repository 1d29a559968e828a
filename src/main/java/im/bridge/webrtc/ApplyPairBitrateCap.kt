/*
 * Passes maskedVideoCap() to applyVideoBitrateCap when proxied, otherwise null.
 */
package im.bridge.webrtc

internal fun AndroidWebRtcCallManager.applyPairBitrateCap(proxied: Boolean) {
    applyVideoBitrateCap(if (proxied) maskedVideoCap() else null)
}
