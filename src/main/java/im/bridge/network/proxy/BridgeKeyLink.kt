package im.bridge.network.proxy

import java.net.URI

/**
 * Ссылка с ключом моста: `bridge-proxy://<хост>[:порт]/<ключ>`.
 */
object BridgeKeyLink {
    private val KEY = Regex("[A-Za-z0-9_-]+")

    /** (хост[:порт], ключ) или null, если это не ссылка моста или ключа в ней нет. */
    fun parse(link: String): Pair<String, String>? {
        val uri = try { URI(link.trim()) } catch (e: Exception) { return null }
        if (!uri.scheme.equals("bridge-proxy", ignoreCase = true) || uri.host == null) return null
        val key = uri.path.orEmpty().removePrefix("/")
        if (!KEY.matches(key)) return null
        return uri.authority to key
    }
}
