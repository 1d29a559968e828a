package im.bridge.network.proxy

/**
 * Сервер, режим проксирования и мост. Значения по умолчанию — те же, что даёт
 * SettingsRepository.loadConnectionConfig при пустом хранилище.
 */
data class ServerConnectionConfig(
    val serverHost: String = "chat.example",
    val serverPort: Int = 443,
    val isProxyEnabled: Boolean = true,
    val isWebProxyCallEnabled: Boolean = false,
    val proxyMode: ProxyMode = ProxyMode.BRIDGE_DEFAULT,
    val customProxy: CustomProxy = CustomProxy(),
    val userJid: String = "",
    val bridgeKey: String = "",
) {
    /** Домен аккаунта: часть JID после «@», без JID — хост сервера. */
    val accountDomain: String
        get() = userJid.substringAfter('@', "").substringBefore('/').ifBlank { serverHost }
}
