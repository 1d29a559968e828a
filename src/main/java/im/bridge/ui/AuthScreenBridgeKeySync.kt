package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager

// Pushes the bridge key of the current connection config to the proxy, if one exists.
internal fun authScreenBridgeKeySync(proxyManager: WebProxyManager?, connectionConfig: MutableState<ServerConnectionConfig>) {
    if (proxyManager != null) {
        // Reads the config when called, so a later config change needs another call.
        proxyManager.setBridgeKey(connectionConfig.value.bridgeKey)
    }
}
