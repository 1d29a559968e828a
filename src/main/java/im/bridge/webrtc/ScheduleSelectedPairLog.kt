/*
 * Logs the selected pair after 700 ms, and any throwable, including cancellation, is swallowed.
 */
package im.bridge.webrtc

import kotlinx.coroutines.delay

internal suspend fun AndroidWebRtcCallManager.scheduleSelectedPairLog() {
    try {
        delay(700L)
        logSelectedPair()
    } catch (_: Throwable) {
    }
}
