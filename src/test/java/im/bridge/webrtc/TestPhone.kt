/*
 * Wires one XMPP client to its own AndroidWebRtcCallManager with the app's Jingle helpers, so
 * tests can place, answer and end calls between two of them. The manager's SDP, ICE-candidate and
 * ICE-restart callbacks send Jingle through the client. Two collectors feed incoming calls and
 * Jingle signals back into the manager. The states sid, target, ringing and offer are shared
 * between those helpers and call, accept and hangUp. accept drains early into the manager.
 */
package im.bridge.webrtc

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import im.bridge.app.IncomingCallCollector
import im.bridge.app.endCallNotify
import im.bridge.app.onJingleSignal
import im.bridge.app.sendIceRestart
import im.bridge.app.sendJingleCandidate
import im.bridge.app.sendJingleOfferOrAnswer
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppIncomingCall
import im.bridge.platform.initAndroidNotificationManager
import im.bridge.sound.initAndroidSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A phone in a test: a client of the local prosody with its call manager, joined by BridgeApp's own Jingle glue. */
class TestPhone(context: Context, val client: XmppClient, scope: CoroutineScope) {
    val calls = AndroidWebRtcCallManager(context)
    val sid = mutableStateOf<String?>(null)
    val target = mutableStateOf<String?>(null)
    val ringing = mutableStateOf<XmppIncomingCall?>(null)
    val offer = mutableStateOf<String?>(null)
    val early = mutableListOf<Triple<String, Int, String>>()
    /**
     * A getter, so it follows the client's current sign-in rather than a value captured at
     * construction.
     */
    val jid get() = client.currentUserJid

    init {
        val sound = initAndroidSoundManager(context)
        initAndroidNotificationManager(context)
        calls.onLocalSdpCallback = { sdp, isOffer -> scope.launch { sendJingleOfferOrAnswer(target, sid, calls, sdp, isOffer, client) } }
        calls.onIceCandidateCallback = { mid, index, c -> scope.launch { sendJingleCandidate(target, sid, client, mid, index, c) } }
        calls.onIceRestartSdpCallback = { sdp, isOffer -> scope.launch { sendIceRestart(target, sid, client, sdp, isOffer) } }
        scope.launch { client.incomingCalls.collect(IncomingCallCollector(calls, sound, sid, ringing)) }
        scope.launch {
            client.jingleSignals.collect { onJingleSignal(it, calls, sound, sid, target, mutableStateOf(false), ringing, early, offer) }
        }
    }

    /** As the call button does. */
    fun call(toJid: String, type: CallType) {
        // sid and target are set before startCall, because the SDP and candidate callbacks read
        // them to address their Jingle.
        sid.value = "call_${System.nanoTime()}"
        target.value = toJid
        calls.startCall(toJid, toJid, type, true)
    }

    /** As the incoming call's Принять does. */
    suspend fun accept() {
        // Throws NullPointerException if no call is ringing.
        val call = ringing.value!!
        ringing.value = null
        calls.startCall(call.fromJid, call.fromJid, if (call.isVideo) CallType.VIDEO else CallType.AUDIO, false)
        sid.value = call.sessionId
        target.value = call.fromJid
        calls.acceptCall(sessionId = call.sessionId, targetJid = call.fromJid, offerSdp = offer.value)
        client.acceptCall(call.fromJid, call.sessionId)
        // Candidates that arrived before acceptance are applied in arrival order, after the offer
        // has been given to acceptCall.
        while (early.isNotEmpty()) early.removeAt(0).let { calls.addIceCandidate(it.first, it.second, it.third) }
    }

    /** As Завершить does: the peer is told, then the call ends here. */
    suspend fun hangUp() {
        // Needs a target and a sid. The peer is told before sid is cleared, since the notice must
        // name it.
        endCallNotify(client, target.value!!, sid.value!!)
        sid.value = null
        calls.endCall()
    }
}
