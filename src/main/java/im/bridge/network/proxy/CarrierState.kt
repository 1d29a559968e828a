package im.bridge.network.proxy

/** Состояние соединения носителя моста с relay-хостом. */
enum class CarrierState { IDLE, CONNECTING, CONNECTED, DISCONNECTED, FAILED }
