/*
 * Sends one local ICE candidate to the active call peer over XMPP, returning silently without
 * logging when the target JID or session ID is unset.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.network.xmpp.XmppClient

suspend fun sendJingleCandidate(
    activeCallTargetJid: MutableState<String?>,
    activeCallSid: MutableState<String?>,
    xmppClient: XmppClient,
    sdpMid: String,
    sdpMLineIndex: Int,
    candidate: String
) {
    val targetJid = activeCallTargetJid.value ?: return
    val sid = activeCallSid.value ?: return
    xmppClient.sendJingleCandidate(targetJid, sid, sdpMid, sdpMLineIndex, candidate)
}
