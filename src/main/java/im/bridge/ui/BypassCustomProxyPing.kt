/*
 * Measures TCP reachability of a user-defined proxy, shows the outcome as status text and hands
 * the connection config back through the callback with the latency and reachability filled in.
 */
package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.network.proxy.CustomProxy
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.platform.tcpPingMillis

/**
 * Пинг пользовательского прокси. Выставляет статус в [customPingStatus] и обновляет
 * [ServerConnectionConfig.customProxy] через [onConnectionConfigChange].
 */
internal suspend fun pingCustomProxy(
    proxy: CustomProxy,
    onConnectionConfigChange: (ServerConnectionConfig) -> Unit,
    connectionConfig: ServerConnectionConfig,
    customPingStatus: MutableState<String>,
) {
    val ms = tcpPingMillis(proxy.host, proxy.port)
    customPingStatus.value = if (ms != null) "✓ Доступен · ${ms} мс" else "⚠️ Не отвечает"
    // A null ping stores latencyMs null and reachable false; 42 ms stores latencyMs 42 and
    // reachable true.
    onConnectionConfigChange(connectionConfig.copy(customProxy = proxy.copy(latencyMs = ms?.toInt(), reachable = ms != null)))
}
