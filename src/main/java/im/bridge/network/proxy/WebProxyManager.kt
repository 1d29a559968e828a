package im.bridge.network.proxy

import im.bridge.currentTimeMillis
import kotlinx.coroutines.flow.StateFlow

/**
 * Мост: держит ключ моста и включает или гасит [PlatformWebProxyCarrier] для хоста,
 * который называют настройки.
 */
class WebProxyManager(private val carrier: PlatformWebProxyCarrier) {
    val carrierState: StateFlow<CarrierState> get() = carrier.carrierState

    private var bridgeKey = ""

    /** true, если ключ сменился и соединение надо поднять заново. */
    fun setBridgeKey(key: String): Boolean {
        if (key.trim() == bridgeKey) return false
        bridgeKey = key.trim()
        return true
    }

    /** Уже поднятое или поднимаемое соединение с тем же хостом не трогает. */
    fun start(host: String, sessionTag: String) {
        val active = carrierState.value == CarrierState.CONNECTED || carrierState.value == CarrierState.CONNECTING
        if (active && carrier.host == host) return
        carrier.start(host, bridgeKey, sessionTag)
    }

    fun destroy() = carrier.destroy()

    fun setBridgeEnabled(enabled: Boolean, host: String) {
        if (enabled) start(host, "bridge_" + currentTimeMillis()) else destroy()
    }

    fun forceReconnect(host: String) {
        destroy()
        start(host, "reconnect_" + currentTimeMillis())
    }

    /** Применяет сохранённые настройки: ключ, и мост включён или выключен. */
    fun initializeAndApplyProxy() {
        val config = carrier.loadConfig()
        setBridgeKey(config.bridgeKey)
        if (config.isProxyEnabled) forceReconnect(config.serverHost) else destroy()
    }

    fun sendData(channel: Int, packet: ByteArray) = carrier.sendData(channel, packet)
}
