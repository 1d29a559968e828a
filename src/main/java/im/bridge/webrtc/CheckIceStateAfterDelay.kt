/*
 * Waits three seconds, then checks whether ICE is DISCONNECTED or FAILED and, if so, calls
 * applyOpenPathsFallback.
 */
package im.bridge.webrtc

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun AndroidWebRtcCallManager.checkIceStateAfterDelay() {
    try {
        delay(3000L)
    } catch (ce: CancellationException) {
        // Cancellation is rethrown so a cancelled job stops before reading the state. Any other
        // failure just ends the check.
        throw ce
    } catch (_: Throwable) {
        return
    }
    try {
        // A missing peer connection or a throwing call gives null, which triggers no fallback.
        val state = runCatching { peerConnection?.iceConnectionState() }.getOrNull()
        if (state == PeerConnection.IceConnectionState.DISCONNECTED ||
            state == PeerConnection.IceConnectionState.FAILED
        ) {
            applyOpenPathsFallback("ICE $state for 3s on the masked tunnel")
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: Throwable) {
    }
}
