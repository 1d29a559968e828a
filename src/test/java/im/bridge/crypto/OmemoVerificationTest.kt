package im.bridge.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.crypto.omemo.OmemoIqSender
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.crypto.omemo.OmemoService
import im.bridge.crypto.omemo.createOmemoBackend
import im.bridge.database.PlatformSettingsStorage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OmemoVerificationTest {

    @Test
    fun pairingUriRoundTripsAndMalformedOnesAreRejected() {
        val fp = "0a1b2c3d".repeat(8)
        val uri = OmemoCrypto.buildPairingUri("Bob@Example.org", 4242, fp.uppercase().chunked(8).joinToString(" "))
        assertEquals(OmemoPairingUri("bob@example.org", 4242, fp), OmemoCrypto.parsePairingUri(uri))
        listOf(
            "", "bob@example.org", "xmpp:bob@example.org", "xmpp:bob?omemo-sid-1=$fp",
            "xmpp:bob@example.org?omemo-sid-0=$fp", "xmpp:bob@example.org?omemo-sid-99999999999=$fp",
            "xmpp:bob@example.org?omemo-sid-1=${fp.drop(2)}", "xmpp:bob@example.org?omemo-sid-1=${fp.drop(1)}z",
        ).forEach { assertNull(it, OmemoCrypto.parsePairingUri(it)) }
    }

    /** No server: the iq sender never answers; bob's device reaches alice as a PEP device-list push. */
    @Test
    fun scannedPairingUriVerifiesOnlyTheMatchingFingerprint() = runBlocking {
        TestAndroidKeyStore.install()
        val storage = PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>())
        OmemoRuntime.init(storage)
        val alice = OmemoRuntime.serviceFor("alice@example.org/phone", object : OmemoIqSender {
            override suspend fun sendIq(request: Pair<String, String>): String? = null
        })!!
        val bob = createOmemoBackend(storage, "bob@example.org")!!
        assertTrue(alice.backend.buildSession("bob@example.org", bob.deviceId, bob.bundle()))
        alice.onDevicelistUpdate("bob@example.org", "<list xmlns='${OmemoService.NS}'><device id='${bob.deviceId}'/></list>")
        withTimeout(5_000) { alice.devices.first { it["bob@example.org"] != null } }

        val manager = OmemoManager(storage)
        val own = manager.getOrCreateOwnIdentity("alice@example.org")
        assertEquals(alice.backend.deviceId, own.deviceId)
        assertEquals(alice.backend.ownFingerprint(), own.fingerprint)
        assertEquals(listOf(OmemoTrustStatus.TRUSTED), manager.getDevicesFlow("bob@example.org").value.map { it.status })
        assertEquals(OmemoTrustStatus.UNTRUSTED, manager.getContactTrustStatus("carol@example.org"))

        val wrong = bob.ownFingerprint().reversed()
        assertTrue(manager.processScannedQr(OmemoCrypto.buildPairingUri("bob@example.org", bob.deviceId, wrong)).isFailure)
        assertTrue(manager.processScannedQr("xmpp:bob@example.org").isFailure)
        assertFalse(manager.isContactVerified("bob@example.org"))

        val scanned = manager.processScannedQr(OmemoCrypto.buildPairingUri("bob@example.org", bob.deviceId, bob.ownFingerprint()))
        assertEquals(bob.deviceId, scanned.getOrThrow().deviceId)
        assertEquals(OmemoTrustStatus.VERIFIED, manager.getContactTrustStatus("bob@example.org"))
        assertTrue(manager.isContactVerified("bob@example.org"))
    }

    /** OmemoRuntime is a process-wide singleton; leave none of this test's accounts to later tests. */
    @After
    fun resetRuntime() {
        listOf("services" to emptyMap<String, OmemoService>(), "storage" to null).forEach { (name, value) ->
            OmemoRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(OmemoRuntime, value)
        }
    }
}
