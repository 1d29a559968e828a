/*
 * Forwards an ICE-restart SDP to the active call peer over XMPP, using the current target JID and
 * session ID; if either is missing, the SDP is logged and dropped.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient

suspend fun sendIceRestart(
    activeCallTargetJid: MutableState<String?>,
    activeCallSid: MutableState<String?>,
    xmppClient: XmppClient,
    sdp: String,
    isOffer: Boolean
) {
    val targetJid = activeCallTargetJid.value
    val sid = activeCallSid.value
    if (targetJid != null && sid != null) {
        xmppClient.sendJingleIceRestart(targetJid, sid, sdp, isOffer)
    } else {
        BridgeLog.w("BridgeApp", "ICE restart SDP dropped: no active call target/sid")
    }
}
