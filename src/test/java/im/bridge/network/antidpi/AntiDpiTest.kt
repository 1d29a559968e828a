/*
 * Tests the rotation of masking SNIs in AntiDpiSniManager, the automatic probe that picks the
 * fastest one, and AntiDpiHttp requests sent with a chosen SNI. Before each test the test TLS
 * trust is installed, every SNI is reported successful so that none is cooling down, and the first
 * SNI is made active. Trust is restored after each test. This reset puts the manager in a known
 * state, whatever an earlier test did to it.
 */
package im.bridge.network.antidpi

import androidx.compose.runtime.mutableStateOf
import im.bridge.network.TestTls
import im.bridge.ui.probeAntiDpiSni
import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AntiDpiTest {
    /**
     * Read from the manager when the test is built. The tests index it from 0 to 3, so they need
     * at least four SNIs in this order.
     */
    private val snis = AntiDpiSniManager.allSnis

    @Before
    fun reset() {
        TestTls.trustIt()
        // Reporting a success ends any cooldown, as the first test checks, so every SNI can be
        // chosen again by rotation.
        snis.forEach(AntiDpiSniManager::reportSuccess)
        AntiDpiSniManager.activeSni = snis[0]
    }

    @After
    fun untrust() = TestTls.restore()

    @Test
    fun rotationSkipsSnisCoolingDownAfterFailures() {
        // A failure of the active SNI moves activeSni on to the next SNI at once, and the
        // currentSni state shows the same value.
        AntiDpiSniManager.reportFailure(snis[0])
        assertEquals(snis[1], AntiDpiSniManager.currentSni.value)
        assertTrue(AntiDpiSniManager.isCoolingDown(snis[0]))

        // A failure of an SNI that is not active leaves the active one unchanged.
        AntiDpiSniManager.reportFailure(snis[2])
        assertEquals(snis[1], AntiDpiSniManager.activeSni)
        // Rotation from snis[1] passes over snis[2], which is cooling down, and lands on snis[3].
        // The next rotation passes over both SNIs that are cooling down and comes back to snis[1].
        assertEquals(snis[3], AntiDpiSniManager.rotateToNextSni())
        assertEquals(snis[1], AntiDpiSniManager.rotateToNextSni())

        // A single success ends the cooldown at once.
        AntiDpiSniManager.reportSuccess(snis[0])
        assertFalse(AntiDpiSniManager.isCoolingDown(snis[0]))
    }

    @Test
    fun autoProbePicksTheFastestTlsListener() = runBlocking {
        val slow = TestTls.httpsServer(delayMs = 400)
        val fast = TestTls.httpsServer()
        // The port is bound and then closed at once, so connecting to it fails.
        val closed = ServerSocket(0).apply { close() }
        // Only the first two SNIs map to a live listener. Any other SNI is probed against the
        // closed port.
        val ports = mapOf(snis[0] to slow.localPort, snis[1] to fast.localPort)
        // The probe is replaced by one that times a real request made with the given SNI. It
        // returns the elapsed milliseconds, or null when the request throws. The slow server
        // therefore measures at least 400 ms, the fast one a few ms, and the rest give null.
        AntiDpiSniManager.sniProbe = { sni ->
            val t0 = System.currentTimeMillis()
            runCatching {
                AntiDpiHttp.get("https://cloud.vendor.example:${ports[sni] ?: closed.localPort}/", sni).close()
                System.currentTimeMillis() - t0
            }.getOrNull()
        }
        var chosen: String? = null
        val result = mutableStateOf("")
        // The UI helper reports its pick through the callback, sets activeSni and writes the
        // result text.
        probeAntiDpiSni({ chosen = it }, mutableStateOf(true), result)

        assertEquals(snis[1], chosen)
        assertEquals(snis[1], AntiDpiSniManager.activeSni)
        assertEquals("✓ Выбран самый быстрый: ${snis[1]}", result.value)
        // An SNI whose probe failed goes into cooldown, but one that answered slowly does not.
        assertTrue(AntiDpiSniManager.isCoolingDown(snis[2]))
        assertFalse(AntiDpiSniManager.isCoolingDown(snis[0]))
        slow.close(); fast.close()
    }

    @Test
    fun getGoesToThePinnedAddressWithTheMaskingSni() {
        val seen = mutableListOf<String>()
        // The server records one entry per request.
        val server = TestTls.httpsServer(seen = seen)
        // bridge.antidpi.address (surefire) pins cloud.vendor.example to this machine.
        AntiDpiHttp.get("https://cloud.vendor.example:${server.localPort}/v.json", snis[0]).use { resp ->
            assertEquals(200, resp.status)
            assertEquals("ok", resp.body.readBytes().decodeToString())
        }
        // The single entry pairs the masking SNI with the URL's host name, so the SNI on the wire
        // differed from the host the request named.
        assertEquals(listOf("${snis[0]} cloud.vendor.example"), seen)

        // The certificate must be valid for the URL's host, whatever the SNI.
        val wrongHost = runCatching { AntiDpiHttp.get("https://vendor.example:${server.localPort}/", snis[0]) }
        // The refusal is thrown from get itself as an IOException, not returned as an error
        // status.
        assertTrue(wrongHost.exceptionOrNull() is IOException)
        server.close()
    }
}
