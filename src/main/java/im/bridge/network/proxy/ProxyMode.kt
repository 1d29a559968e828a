package im.bridge.network.proxy

/** Как приложение выходит в сеть: через мост по умолчанию, через свой прокси или напрямую. */
enum class ProxyMode { BRIDGE_DEFAULT, CUSTOM_PROXY, DIRECT }
