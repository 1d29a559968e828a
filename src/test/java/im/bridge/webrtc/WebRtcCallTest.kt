/*
 * Places calls between two TestPhone instances over the local server, using the stub WebRTC stack,
 * and checks audio, video and ICE-restart flows. connect creates both phones, rings the callee and
 * accepts. It then waits until both sessions are CONNECTED and share a security code of five
 * space-separated groups. hangUp ends the call from one side and waits for the other side to stop
 * too. All coroutines run in one supervisor scope on the IO dispatcher, and that scope is
 * cancelled after each test.
 */
package im.bridge.webrtc

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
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

    private lateinit var caller: TestPhone
    private lateinit var callee: TestPhone

    private suspend fun connect(type: CallType): String {
        caller = TestPhone(context, TestServer.signedIn("caller"), scope)
        callee = TestPhone(context, TestServer.signedIn("callee"), scope)
        caller.call(callee.jid, type)
        // Waits for both the ringing call and its offer SDP, because accept passes that offer to
        // acceptCall.
        eventually { callee.ringing.value != null && callee.offer.value != null }
        assertEquals(type == CallType.VIDEO, callee.ringing.value!!.isVideo)
        callee.accept()
        // Each side needs state CONNECTED and a non-null security code. The two codes are compared
        // next.
        eventually { listOf(caller, callee).all { it.calls.currentSession.value?.run { state == CallState.CONNECTED && securityCode != null } == true } }
        val code = caller.calls.currentSession.value!!.securityCode!!
        assertEquals(code, callee.calls.currentSession.value!!.securityCode)
        assertEquals(5, code.split(" ").size)
        return code
    }

    private suspend fun hangUp(from: TestPhone, to: TestPhone) {
        from.hangUp()
        // The peer must have stopped calling and cleared its sid, showing it handled the
        // termination.
        eventually { !to.calls.isCalling() && to.sid.value == null }
        assertFalse(from.calls.isCalling())
    }

    @After
    fun close() = scope.cancel()

    @Test
    fun audioCallConnectsWithEncryptionAndCallerEnds() = runBlocking {
        connect(CallType.AUDIO)
        // An audio call must offer no video m-line.
        assertFalse(callee.offer.value!!.contains("m=video"))
        eventually { caller.calls.currentSession.value?.encryption?.isEncrypted == true }
        assertTrue(caller.calls.currentSession.value!!.encryption!!.route.contains("UDP"))
        hangUp(caller, callee)
    }

    @Test
    fun videoCallCarriesBothVideosAndCalleeEnds() = runBlocking {
        // Registers camera "0" with the shadow camera manager before the video call is placed.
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
        // Started undispatched, so the collector subscribes to jingleSignals before the restart is
        // requested and the transport-accept reply cannot be missed.
        val answered = scope.async(start = CoroutineStart.UNDISPATCHED) { caller.client.jingleSignals.firstWithin { it.action == "transport-accept" } }
        caller.calls.requestIceRestart("test")
        answered.await()
        // The restarted answer is applied after the signal arrives, so this waits for the remote
        // description to change.
        eventually { caller.calls.peerConnection!!.remoteDescription!!.description != firstAnswer }
        val restartAnswer = caller.calls.peerConnection!!.remoteDescription!!.description
        // A different ufrag shows the answer carries new ICE credentials.
        assertNotEquals(ufrag(firstAnswer), ufrag(restartAnswer))
        // The code recomputed from the restarted descriptions still matches, because the DTLS
        // fingerprint is unchanged across an ICE restart.
        assertEquals(code, CallSecurityCode.compute(caller.calls.peerConnection!!.localDescription!!.description, restartAnswer))
        hangUp(caller, callee)
    }

    /**
     * The whole first ice-ufrag line. Throws NoSuchElementException if there is none.
     */
    private fun ufrag(sdp: String) = sdp.lines().first { it.startsWith("a=ice-ufrag:") }
}
