package im.bridge.webrtc

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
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
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** Two phones, each a client of the local prosody with its call manager, joined by BridgeApp's Jingle glue. */
@RunWith(RobolectricTestRunner::class)
class WebRtcCallTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private inner class Phone(val client: XmppClient) {
        val calls = AndroidWebRtcCallManager(context)
        val sid = mutableStateOf<String?>(null)
        val target = mutableStateOf<String?>(null)
        val ringing = mutableStateOf<XmppIncomingCall?>(null)
        val offer = mutableStateOf<String?>(null)
        val early = mutableListOf<Triple<String, Int, String>>()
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
        fun call(to: Phone, type: CallType) {
            sid.value = "call_${System.nanoTime()}"
            target.value = to.jid
            calls.startCall(to.jid, to.jid, type, true)
        }

        /** As the incoming call's Принять does. */
        suspend fun accept() {
            val call = ringing.value!!
            ringing.value = null
            calls.startCall(call.fromJid, call.fromJid, if (call.isVideo) CallType.VIDEO else CallType.AUDIO, false)
            sid.value = call.sessionId
            target.value = call.fromJid
            calls.acceptCall(sessionId = call.sessionId, targetJid = call.fromJid, offerSdp = offer.value)
            client.acceptCall(call.fromJid, call.sessionId)
            while (early.isNotEmpty()) early.removeAt(0).let { calls.addIceCandidate(it.first, it.second, it.third) }
        }

        /** As Завершить does: the peer is told, then the call ends here. */
        suspend fun hangUp() {
            endCallNotify(client, target.value!!, sid.value!!)
            sid.value = null
            calls.endCall()
        }
    }

    private lateinit var caller: Phone
    private lateinit var callee: Phone

    private suspend fun connect(type: CallType): String {
        caller = Phone(TestServer.signedIn("caller"))
        callee = Phone(TestServer.signedIn("callee"))
        caller.call(callee, type)
        eventually { callee.ringing.value != null && callee.offer.value != null }
        assertEquals(type == CallType.VIDEO, callee.ringing.value!!.isVideo)
        callee.accept()
        eventually { listOf(caller, callee).all { it.calls.currentSession.value?.run { state == CallState.CONNECTED && securityCode != null } == true } }
        val code = caller.calls.currentSession.value!!.securityCode!!
        assertEquals(code, callee.calls.currentSession.value!!.securityCode)
        assertEquals(5, code.split(" ").size)
        return code
    }

    private suspend fun hangUp(from: Phone, to: Phone) {
        from.hangUp()
        eventually { !to.calls.isCalling() && to.sid.value == null }
        assertFalse(from.calls.isCalling())
    }

    @After
    fun close() = scope.cancel()

    @Test
    fun audioCallConnectsWithEncryptionAndCallerEnds() = runBlocking {
        connect(CallType.AUDIO)
        assertFalse(callee.offer.value!!.contains("m=video"))
        eventually { caller.calls.currentSession.value?.encryption?.isEncrypted == true }
        assertTrue(caller.calls.currentSession.value!!.encryption!!.route.contains("UDP"))
        hangUp(caller, callee)
    }

    @Test
    fun videoCallCarriesBothVideosAndCalleeEnds() = runBlocking {
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        connect(CallType.VIDEO)
        for (phone in listOf(caller, callee)) {
            assertNotNull(phone.calls.currentSession.value!!.localVideoTrack)
            assertNotNull(phone.calls.currentSession.value!!.remoteVideoTrack)
        }
        hangUp(callee, caller)
    }

    @Test
    fun iceRestartOfferIsAnswered() = runBlocking {
        val code = connect(CallType.AUDIO)
        val firstAnswer = caller.calls.peerConnection!!.remoteDescription!!.description
        val answered = scope.async(start = CoroutineStart.UNDISPATCHED) { caller.client.jingleSignals.firstWithin { it.action == "transport-accept" } }
        caller.calls.requestIceRestart("test")
        answered.await()
        eventually { caller.calls.peerConnection!!.remoteDescription!!.description != firstAnswer }
        val restartAnswer = caller.calls.peerConnection!!.remoteDescription!!.description
        assertNotEquals(ufrag(firstAnswer), ufrag(restartAnswer))
        assertEquals(code, CallSecurityCode.compute(caller.calls.peerConnection!!.localDescription!!.description, restartAnswer))
        hangUp(caller, callee)
    }

    private fun ufrag(sdp: String) = sdp.lines().first { it.startsWith("a=ice-ufrag:") }
}
