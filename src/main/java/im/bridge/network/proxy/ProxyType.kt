package im.bridge.network.proxy

/** Протокол пользовательского прокси. */
enum class ProxyType { SOCKS5, HTTP }
