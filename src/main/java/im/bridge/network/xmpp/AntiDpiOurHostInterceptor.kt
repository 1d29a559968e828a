package im.bridge.network.xmpp

import im.bridge.BridgeLog
import im.bridge.network.antidpi.AntiDpiSniManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Interceptor
import okhttp3.Response

private const val OUR_HOST = "cloud.service.example"

/**
 * When anti-DPI is enabled, sends requests for [OUR_HOST] to the active SNI
 * host while keeping `Host: [OUR_HOST]`, and records that SNI in [maskedHosts].
 *
 * If the connection fails before the request is sent (TLS error, refused,
 * unresolved or connect timeout), the SNI is reported as failed and the
 * request is retried once via the next active SNI.
 */
internal object AntiDpiOurHostInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val host = original.url.host
        if (!host.equals(OUR_HOST, ignoreCase = true) ||
            !AntiDpiSniManager.isAntiDpiEnabled.value) {
            return chain.proceed(original)
        }
        val sni = AntiDpiSniManager.activeSni.trim().lowercase()
        if (sni.isBlank() || sni == OUR_HOST) {
            return chain.proceed(original)
        }

        if (maskedHosts.add(sni)) {
            BridgeLog.i("AntiDpi",
                "Chat channel (BOSH/uploads) now masked: SNI=$sni, ClientHello split, Host=$OUR_HOST")
        }
        val masked = original.newBuilder()
            .url(original.url.newBuilder().host(sni).build())
            .header("Host", OUR_HOST)
            .build()
        return try {
            chain.proceed(masked).also { AntiDpiSniManager.reportSuccess(sni) }
        } catch (e: IOException) {
            // Only connection-stage failures switch to another SNI; anything else is rethrown.
            val isConnectError = e is SSLException || e is ConnectException ||
                e is UnknownHostException ||
                (e is SocketTimeoutException && e.message?.contains("connect", ignoreCase = true) == true)
            if (!isConnectError) throw e
            AntiDpiSniManager.reportFailure(sni)
            val next = AntiDpiSniManager.activeSni.trim().lowercase()
            if (next.isBlank() || next == sni || next == OUR_HOST) throw e
            BridgeLog.w("AntiDpi",
                "Masked request via SNI=$sni failed before sending (${e.javaClass.simpleName}: ${e.message}); retrying via SNI=$next")
            maskedHosts.add(next)
            val remasked = original.newBuilder()
                .url(original.url.newBuilder().host(next).build())
                .header("Host", OUR_HOST)
                .build()
            chain.proceed(remasked).also { AntiDpiSniManager.reportSuccess(next) }
        }
    }
}
