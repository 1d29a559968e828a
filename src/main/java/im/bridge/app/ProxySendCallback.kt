/*
 * Passes each sent packet to the proxy manager's sendData, or drops it when no manager is set.
 */
package im.bridge.app

import im.bridge.network.proxy.WebProxyManager

internal class ProxySendCallback(
    private val proxyManager: WebProxyManager?,
) : (ByteArray) -> Unit {
    override fun invoke(packet: ByteArray) {
        proxyManager?.sendData(1, packet)
    }
}
