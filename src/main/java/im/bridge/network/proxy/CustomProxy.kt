package im.bridge.network.proxy

/**
 * Пользовательский прокси. [latencyMs] и [reachable] — итог последнего TCP-пинга.
 */
data class CustomProxy(
    val type: ProxyType = ProxyType.SOCKS5,
    val host: String = "127.0.0.1",
    val port: Int = 1080,
    val username: String = "",
    val secret: String = "",
    val useTls: Boolean = false,
    val sni: String = "",
    val isEnabled: Boolean = false,
    val latencyMs: Int? = null,
    val reachable: Boolean = false,
)
