package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppIncomingCall
import im.bridge.platform.platformNotificationManager
import im.bridge.sound.PlatformSoundManager
import im.bridge.webrtc.WebRtcCallManager
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that handles an incoming Jingle call.
 */
internal class IncomingCallCollector(
    private val callManager: WebRtcCallManager,
    private val soundManager: PlatformSoundManager,
    private val activeCallSid: MutableState<String?>,
    private val incomingCallSession: MutableState<XmppIncomingCall?>,
) : FlowCollector<XmppIncomingCall> {
    override suspend fun emit(call: XmppIncomingCall) {
        BridgeLog.i("BridgeApp", "Incoming Jingle call detected from ${call.fromJid}")

        // Never allow two simultaneous media sessions. If a call is active (SID assigned)
        // or the call manager is busy, ignore the incoming call request.
        if (activeCallSid.value != null || callManager.isCalling()) {
            BridgeLog.w("BridgeApp", "Ignoring incoming call session while active call is in progress (activeSid=${activeCallSid.value})")
            // Stop any ringtones and drop the incoming call notification
            soundManager.stopAll()
            try {
                // 9999 is the same id used to show the call notification below, so this cancels
                // it.
                platformNotificationManager.cancelNotification(9999)
            } catch (_: Exception) {}
        } else {
            // The call is stored before ringing starts, so it is kept even if the notification
            // fails.
            incomingCallSession.value = call
            soundManager.startIncomingRingtone()

            // Show the incoming call notification
            try {
                // Notification failures are caught so the ringtone and stored call are unaffected.
                platformNotificationManager.showCallNotification(
                    9999,
                    call.fromJid.substringBefore("@"),
                    call.isVideo
                )
            } catch (e: Exception) {
                BridgeLog.w("BridgeApp", "Failed to trigger incoming call notification: ${e.message}")
            }
        }
    }
}
