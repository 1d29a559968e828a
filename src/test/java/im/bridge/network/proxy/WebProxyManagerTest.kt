/*
 * Tests two things: a connection config that carries a custom proxy survives a save and load
 * through settings, and WebProxyManager's bridge toggle works against a local relay. Each test
 * installs the test key store and test TLS trust before building a SettingsRepository over
 * platform storage, and trust is restored afterwards. The manager is never handed a config. Yet it
 * connects to the host and port last saved in settings, so each toggle in the second test comes
 * after a save.
 */
package im.bridge.network.proxy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.TestTls
import im.bridge.stubs.BridgeRelay
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WebProxyManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var settings: SettingsRepository

    @Before
    fun setUp() {
        TestAndroidKeyStore.install()
        TestTls.trustIt()
        settings = SettingsRepository(PlatformSettingsStorage(context))
    }

    @After
    fun untrust() = TestTls.restore()

    @Test
    fun connectionConfigWithACustomProxyIsSavedAndReadBack() {
        // Every constructor field gets a value, so the equality check on reading back covers each
        // one.
        val proxy = CustomProxy(ProxyType.HTTP, "10.0.0.7", 3128, "alice", "s3cret", useTls = true, sni = "front.example")
        val config = ServerConnectionConfig("chat.example", 5281, true, true, ProxyMode.CUSTOM_PROXY, proxy, "alice@chat.example", "Xk2")
        settings.saveConnectionConfig(config)
        // A separate repository over new storage reads the config back, so the value must survive
        // beyond the instance that saved it.
        assertEquals(config, SettingsRepository(PlatformSettingsStorage(context)).loadConnectionConfig())
    }

    @Test
    fun bridgeToggleConnectsToTheRelayAndBack(): Unit = runBlocking {
        val manager = WebProxyManager(PlatformWebProxyCarrier(context))
        // The carrier is IDLE before any key is set or the bridge is toggled.
        assertEquals(CarrierState.IDLE, manager.carrierState.value)
        manager.setBridgeKey("Xk2")
        // The relay uses the test TLS server identity and queues each packet it receives with its
        // channel. use closes the relay when the block ends.
        BridgeRelay(TestTls.server).use { relay ->
            settings.saveConnectionConfig(ServerConnectionConfig(serverHost = "127.0.0.1", serverPort = relay.port))
            manager.setBridgeEnabled(true, "127.0.0.1")
            // The connection is made in the background, so the test waits up to ten seconds for
            // the state flow to reach CONNECTED.
            withTimeout(10_000) { manager.carrierState.first { it == CarrierState.CONNECTED } }
            manager.sendData(1, "packet".encodeToByteArray())
            // The packet sent on channel 1 must reach the relay unchanged within five seconds.
            val packet = relay.packets.poll(5, TimeUnit.SECONDS)!!
            assertEquals(1, packet.channel)
            assertEquals("packet", packet.data.decodeToString())

            manager.setBridgeEnabled(false, "127.0.0.1")
            // Disabling the bridge returns the state to IDLE without any wait.
            assertEquals(CarrierState.IDLE, manager.carrierState.value)
        }
        // Nothing listens on the port the settings name: the carrier fails.
        val closedPort = ServerSocket(0).apply { close() }.localPort
        settings.saveConnectionConfig(ServerConnectionConfig(serverHost = "127.0.0.1", serverPort = closedPort))
        manager.setBridgeEnabled(true, "127.0.0.1")
        // The failure is reported through the same state flow, as FAILED.
        withTimeout(10_000) { manager.carrierState.first { it == CarrierState.FAILED } }
    }
}
