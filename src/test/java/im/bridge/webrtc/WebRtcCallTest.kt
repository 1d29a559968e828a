package im.bridge.webrtc

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.test.core.app.ApplicationProvider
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

/** Two call managers, signalling passed straight between their callbacks as the Jingle glue would. */
@RunWith(RobolectricTestRunner::class)
class WebRtcCallTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val caller = AndroidWebRtcCallManager(context)
    private val callee = AndroidWebRtcCallManager(context)
    @Volatile private var offer: String? = null

    private fun connect(type: CallType): String {
        caller.onLocalSdpCallback = { sdp, _ -> offer = sdp }
        callee.onLocalSdpCallback = { sdp, _ -> caller.setRemoteAnswer(sdp) }
        // The caller's candidates reach the callee before it accepts.
        caller.onIceCandidateCallback = { mid, index, cand -> callee.addIceCandidate(mid, index, cand) }
        callee.onIceCandidateCallback = { mid, index, cand -> caller.addIceCandidate(mid, index, cand) }
        caller.startCall("bob@localhost", "Bob", type, true)
        await { offer != null }
        callee.startCall("alice@localhost", "alice@localhost", type, false)
        callee.acceptCall(sessionId = "call_1_1000", targetJid = "alice@localhost", offerSdp = offer!!.replace("\r\n", "\n"))
        await { listOf(caller, callee).all { it.currentSession.value?.run { state == CallState.CONNECTED && securityCode != null } == true } }
        val code = caller.currentSession.value!!.securityCode!!
        assertEquals(code, callee.currentSession.value!!.securityCode)
        assertEquals(5, code.split(" ").size)
        return code
    }

    private fun hangUp(from: WebRtcCallManager, to: WebRtcCallManager) {
        from.endCall()
        to.endCall() // on the peer's session-terminate
        assertFalse(caller.isCalling() || callee.isCalling())
    }

    @Test
    fun audioCallConnectsWithEncryptionAndCallerEnds() {
        connect(CallType.AUDIO)
        assertFalse(offer!!.contains("m=video"))
        await { caller.currentSession.value?.encryption?.isEncrypted == true }
        assertTrue(caller.currentSession.value!!.encryption!!.route.contains("UDP"))
        assertTrue(caller.currentSession.value!!.durationSeconds >= 1)
        hangUp(caller, callee)
    }

    @Test
    fun videoCallCarriesBothVideosAndCalleeEnds() {
        shadowOf(context.getSystemService(CameraManager::class.java))
            .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        connect(CallType.VIDEO)
        assertTrue(offer!!.contains("m=video"))
        for (m in listOf(caller, callee)) {
            assertNotNull(m.currentSession.value!!.localVideoTrack)
            assertNotNull(m.currentSession.value!!.remoteVideoTrack)
        }
        hangUp(callee, caller)
        caller.startCall("bob@localhost", "Bob", CallType.AUDIO, true)
        assertTrue(caller.isCalling())
    }

    @Test
    fun iceRestartOfferIsAnswered() {
        val code = connect(CallType.AUDIO)
        var restartAnswer: String? = null
        caller.onIceRestartSdpCallback = { sdp, isOffer -> assertTrue(isOffer); callee.applyRemoteIceRestart(sdp, true) }
        callee.onIceRestartSdpCallback = { sdp, isOffer -> assertFalse(isOffer); restartAnswer = sdp; caller.applyRemoteIceRestart(sdp, false) }
        val firstAnswer = caller.peerConnection!!.remoteDescription!!.description
        caller.requestIceRestart("test")
        await { restartAnswer != null && caller.peerConnection!!.remoteDescription!!.description == restartAnswer }
        assertNotEquals(ufrag(firstAnswer), ufrag(restartAnswer!!))
        assertEquals(code, CallSecurityCode.compute(caller.peerConnection!!.localDescription!!.description, restartAnswer!!))
        hangUp(caller, callee)
    }

    private fun ufrag(sdp: String) = sdp.lines().first { it.startsWith("a=ice-ufrag:") }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
