/*
 * Turns the proxy dialog's inputs into a connection config when the button is clicked, applies it,
 * saves it and closes the dialog. On click, the custom proxy fields are read with fallbacks and
 * the bridge key input is parsed. The current config is then copied with the selected mode, which
 * decides whether the proxy is on. The proxy manager reconnects only if it accepts the key and the
 * mode is not DIRECT. After that, the shared state is written back, the repository persists the
 * config, and the dialog flag is cleared.
 */
package im.bridge.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.BridgeKeyLink
import im.bridge.network.proxy.CustomProxy
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager

/**
 * All MutableState parameters are owned by the caller and are both read and written here; a null
 * proxyManager or settingsRepository just skips the reconnect or the save.
 */
@Composable
fun AuthProxyApplyButton(
    proxyManager: WebProxyManager?,
    settingsRepository: SettingsRepository?,
    themeConfig: ColorThemeConfig,
    customProxyPortInput: MutableState<String>,
    customProxyHostInput: MutableState<String>,
    customProxyTypeInput: MutableState<ProxyType>,
    customProxyUserInput: MutableState<String>,
    customProxyPassInput: MutableState<String>,
    bridgeKeyInput: MutableState<String>,
    connectionConfig: MutableState<ServerConnectionConfig>,
    selectedProxyMode: MutableState<ProxyMode>,
    isAntiDpiEnabled: MutableState<Boolean>,
    serverHostInput: MutableState<String>,
    serverPortInput: MutableState<String>,
    showProxyDialog: MutableState<Boolean>,
) {
            // Bad input falls back rather than failing: a port of "abc" or "" gives 1080, and a
            // blank host gives 127.0.0.1. If BridgeKeyLink.parse returns null, the previously
            // stored bridgeKey is kept.
            Button(
                onClick = {
                    val safePort = customProxyPortInput.value.toIntOrNull() ?: 1080
                    val safeHost = customProxyHostInput.value.trim().ifBlank { "127.0.0.1" }
                    val safeType = customProxyTypeInput.value
                    val safeUser = customProxyUserInput.value.trim()
                    val safePass = customProxyPassInput.value.trim()
                    val customProxy = CustomProxy(
                        host = safeHost,
                        port = safePort,
                        type = safeType,
                        username = safeUser,
                        secret = safePass,
                        isEnabled = true
                    )

                    val parsedBridgeKey = BridgeKeyLink.parse(bridgeKeyInput.value)

                    val baseConfig = connectionConfig.value
                    val normalizedConfig = baseConfig.copy(
                        isProxyEnabled = selectedProxyMode.value != ProxyMode.DIRECT,
                        proxyMode = selectedProxyMode.value,
                        customProxy = customProxy,
                        bridgeKey = parsedBridgeKey?.second ?: connectionConfig.value.bridgeKey
                    )

                    if (proxyManager != null && proxyManager.setBridgeKey(normalizedConfig.bridgeKey) && normalizedConfig.isProxyEnabled) {
                        // Because && short-circuits, setBridgeKey is always tried first when a
                        // manager exists, and a false result stops the reconnect even in a proxy
                        // mode. This runs before connectionConfig is updated.
                        proxyManager.forceReconnect(normalizedConfig.serverHost)
                    }

                    connectionConfig.value = normalizedConfig
                    settingsRepository?.saveConnectionConfig(normalizedConfig)
                    isAntiDpiEnabled.value = selectedProxyMode.value != ProxyMode.DIRECT
                    if (selectedProxyMode.value == ProxyMode.BRIDGE_DEFAULT) {
                        // These inputs are not part of normalizedConfig, so the config saved above
                        // is unaffected; only the form fields change for BRIDGE_DEFAULT.
                        serverHostInput.value = "relay.example"
                        serverPortInput.value = "443"
                    }
                    showProxyDialog.value = false
                },
                colors = bridgeButtonColors(themeConfig)
            ) {
                // Uses the theme's onButton colour so the label contrasts with bridgeButtonColors.
                Text("Применить", color = themeConfig.onButton())
            }
}
