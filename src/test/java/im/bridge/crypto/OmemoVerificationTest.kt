/*
 * Tests OMEMO pairing URIs, trust and verification against the local test server, and the creation
 * of services in the process-wide OmemoRuntime. The first test only parses strings. The second
 * signs two accounts in, waits until each has published its device, then checks the trust states
 * that OmemoManager reports before and after a scanned QR code. The third has two threads request
 * a service for one account at the same moment. Before each test, resetRuntime clears the
 * runtime's services and storage by reflection, so the first service created belongs to that test.
 */
package im.bridge.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import im.bridge.crypto.omemo.OmemoIqSender
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.crypto.omemo.OmemoService
import im.bridge.database.PlatformSettingsStorage
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmemoVerificationTest {

    @Test
    fun pairingUriRoundTripsAndMalformedOnesAreRejected() {
        // The fingerprint is 64 hex characters. It goes into the URI uppercased and split into
        // eight-character groups, and the parsed result must hold it lowercased with no spaces,
        // with the JID lowercased too.
        val fp = "0a1b2c3d".repeat(8)
        val uri = OmemoCrypto.buildPairingUri("Bob@Example.org", 4242, fp.uppercase().chunked(8).joinToString(" "))
        assertEquals(OmemoPairingUri("bob@example.org", 4242, fp), OmemoCrypto.parsePairingUri(uri))
        // Each string must parse to null, and each is also the assertion's message. The cases are:
        // empty, a bare JID, a URI with no query, a JID with no domain, device id 0, a device id
        // above Int.MAX_VALUE (2147483647), a fingerprint two characters short, and a fingerprint
        // of full length whose last character is 'z' and so not hex.
        listOf(
            "", "bob@example.org", "xmpp:bob@example.org", "xmpp:bob?omemo-sid-1=$fp",
            "xmpp:bob@example.org?omemo-sid-0=$fp", "xmpp:bob@example.org?omemo-sid-99999999999=$fp",
            "xmpp:bob@example.org?omemo-sid-1=${fp.drop(2)}", "xmpp:bob@example.org?omemo-sid-1=${fp.drop(1)}z",
        ).forEach { assertNull(it, OmemoCrypto.parsePairingUri(it)) }
    }

    /** Each account publishes its identity on connect; alice lists bob's device from the server and verifies it by his QR. */
    @Test
    fun contactDeviceComesFromTheServerAndOnlyItsOwnPairingUriVerifiesIt() = runBlocking {
        // Installs the test key store before any client or settings storage is built.
        TestAndroidKeyStore.install()
        val alice = TestServer.signedIn("alice")
        val bob = TestServer.signedIn("bob")
        val bobDevice = bob.omemo!!.backend
        // Devices are published asynchronously on connect, so this polls for up to 30 s, forcing a
        // refetch each time, until alice sees exactly bob's one device id.
        eventually(30_000) { alice.omemo!!.fetchDeviceIds(bob.currentUserJid, force = true) == setOf(bobDevice.deviceId) }

        // The manager is built on fresh storage yet reports alice's device id and fingerprint,
        // because resetRuntime emptied the runtime and alice's service was the first one created.
        val manager = OmemoManager(PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>()))
        val own = manager.getOrCreateOwnIdentity(alice.currentUserJid)
        assertEquals(alice.omemo!!.backend.deviceId, own.deviceId)
        assertEquals(alice.omemo!!.backend.ownFingerprint(), own.fingerprint)
        // Waits for a device with a non-empty fingerprint, since the device list can fill in
        // before its fingerprints are known.
        val devices = manager.getDevicesFlow(bob.currentUserJid).firstWithin { it.any { d -> d.fingerprint.isNotEmpty() } }
        assertEquals(listOf(bobDevice.deviceId to bobDevice.ownFingerprint()), devices.map { it.deviceId to it.fingerprint })
        // Before any scan, bob's device counts as TRUSTED, and alice's ready identity gives the
        // level ENCRYPTED, not VERIFIED.
        assertEquals(OmemoTrustStatus.TRUSTED, manager.getContactTrustStatus(bob.currentUserJid))
        assertEquals(EncryptionLevel.ENCRYPTED, encryptionLevel(manager.isOwnReady(alice.currentUserJid), devices))

        // A reversed fingerprint has the right length and alphabet but does not match, so the scan
        // must fail and the contact must stay unverified.
        val wrong = bobDevice.ownFingerprint().reversed()
        assertTrue(manager.processScannedQr(OmemoCrypto.buildPairingUri(bob.currentUserJid, bobDevice.deviceId, wrong)).isFailure)
        assertFalse(manager.isContactVerified(bob.currentUserJid))

        // The correct URI verifies the device. Afterwards the flow's value is read without
        // waiting, so it must already hold the verified state when processScannedQr returns.
        val uri = OmemoCrypto.buildPairingUri(bob.currentUserJid, bobDevice.deviceId, bobDevice.ownFingerprint())
        assertEquals(bobDevice.deviceId, manager.processScannedQr(uri).getOrThrow().deviceId)
        assertEquals(OmemoTrustStatus.VERIFIED, manager.getContactTrustStatus(bob.currentUserJid))
        val verified = manager.getDevicesFlow(bob.currentUserJid).value
        assertEquals(EncryptionLevel.VERIFIED, encryptionLevel(manager.isOwnReady(alice.currentUserJid), verified))
    }

    /** Two connections asking at once for a new account's service share one service. */
    @Test
    fun concurrentRequestsForOneAccountGetOneService() {
        TestAndroidKeyStore.install()
        OmemoRuntime.init(PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>()))
        val iq = object : OmemoIqSender {
            override suspend fun sendIq(request: Pair<String, String>): String? = null
        }
        // The barrier releases both pool threads together, so their serviceFor calls overlap. The
        // IQ sender answers every request with null, so no server is involved.
        val together = CyclicBarrier(2)
        val pool = Executors.newFixedThreadPool(2)
        val asked = (1..2).map { pool.submit<OmemoService?> { together.await(); OmemoRuntime.serviceFor("carol@localhost", iq) } }
        // Future.get blocks until both calls have finished. The test then requires both calls to
        // return the very same instance.
        assertSame(asked[0].get(), asked[1].get())
        pool.shutdown()
    }

    /** OmemoRuntime is a process-wide singleton whose first service the app's screens use: alice's must be the first. */
    @Before
    fun resetRuntime() {
        // Writes the private fields "services" and "storage" on the OmemoRuntime object.
        // getDeclaredField throws if either name no longer matches a field declared there.
        listOf("services" to emptyMap<String, OmemoService>(), "storage" to null).forEach { (name, value) ->
            OmemoRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(OmemoRuntime, value)
        }
    }
}
