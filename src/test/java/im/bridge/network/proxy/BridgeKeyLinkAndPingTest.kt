/*
 * Checks two parts of the bridge proxy settings. One is parsing a bridge-proxy link into an
 * address and key pair. The other is the UI ping of a custom proxy, which saves whether the proxy
 * is reachable and its latency, and sets a status text.
 */
package im.bridge.network.proxy

import androidx.compose.runtime.mutableStateOf
import im.bridge.ui.pingCustomProxy
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeKeyLinkAndPingTest {
    @Test
    fun bridgeKeyLinkGivesTheKeyAndRejectsMalformedLinks() {
        // Surrounding spaces are trimmed, and the link gives host:port paired with the path
        // segment as the key. A link with an empty key, another scheme or a space in the key gives
        // null.
        assertEquals("relay.example:443" to "Xk2_p-9", BridgeKeyLink.parse(" bridge-proxy://relay.example:443/Xk2_p-9 "))
        assertNull(BridgeKeyLink.parse("bridge-proxy://relay.example/"))
        assertNull(BridgeKeyLink.parse("https://relay.example/Xk2_p-9"))
        assertNull(BridgeKeyLink.parse("bridge-proxy://relay.example/a b"))
    }

    @Test
    fun customProxyPingMarksAListeningPortReachableAndAClosedOneNot() = runBlocking {
        // Nothing ever accepts from this socket. A listening port is enough for the proxy to count
        // as reachable.
        val listening = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val proxy = CustomProxy(host = "127.0.0.1", port = listening.localPort)
        val status = mutableStateOf("")
        var saved = ServerConnectionConfig()

        // Each ping starts from a default config and hands the updated copy to the save callback.
        pingCustomProxy(proxy, { saved = it }, ServerConnectionConfig(), status)
        assertTrue(saved.customProxy.reachable)
        assertNotNull(saved.customProxy.latencyMs)
        assertTrue(status.value.startsWith("✓ Доступен"))

        // Once the socket is closed, the same port gives reachable false, a null latency and the
        // warning status.
        listening.close()
        pingCustomProxy(proxy, { saved = it }, ServerConnectionConfig(), status)
        assertFalse(saved.customProxy.reachable)
        assertNull(saved.customProxy.latencyMs)
        assertEquals("⚠️ Не отвечает", status.value)
    }
}
