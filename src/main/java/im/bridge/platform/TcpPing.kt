package im.bridge.platform

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Время TCP-подключения к host:port, мс; null — не подключились за 3 с. */
suspend fun tcpPingMillis(host: String, port: Int): Long? = withContext(Dispatchers.IO) {
    val t0 = System.currentTimeMillis()
    try {
        Socket().use { it.connect(InetSocketAddress(host, port), 3_000) }
        System.currentTimeMillis() - t0
    } catch (e: Exception) {
        null
    }
}
