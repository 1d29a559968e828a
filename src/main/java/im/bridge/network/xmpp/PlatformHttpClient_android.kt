/*
 * Builds the shared Ktor client on OkHttp, wiring in a custom DNS resolver, the anti-DPI socket
 * factory, a hostname verifier and AntiDpiOurHostInterceptor. The interceptor adds each SNI host
 * to maskedHosts before proceeding, so the resolver and verifier already treat that host as masked
 * when OkHttp connects. For masked hosts, the verifier checks the certificate against our host
 * instead of the SNI name.
 */
package im.bridge.network.xmpp

import im.bridge.BridgeLog
import im.bridge.network.antidpi.AntiDpiSocketFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.websocket.WebSockets
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * Must match the constant in AntiDpiOurHostInterceptor, since the verifier checks masked
 * certificates against this name.
 */
private const val OUR_HOST = "cloud.service.example"

/**
 * SNI hosts that requests for [OUR_HOST] have been routed through. The DNS
 * resolver and the hostname verifier below treat these hosts as masked.
 */
@JvmField
internal val maskedHosts = ConcurrentHashMap.newKeySet<String>()

/**
 * Whether the DNS subject alternative names of the leaf certificate cover
 * [host], either exactly or through a single-level `*.` wildcard.
 */
private fun certMatchesHost(session: SSLSession, host: String): Boolean {
    return try {
        // Only the leaf certificate is inspected, and only entries whose type tag is 2.
        val sans = (session.peerCertificates.firstOrNull() as? X509Certificate)
            ?.subjectAlternativeNames
            ?.filter { it.size >= 2 && it[0] == 2 } // 2 = dNSName
            ?.map { it[1].toString().lowercase() }
            .orEmpty()
        val lower = host.lowercase()
        // Example: host cloud.service.example against SAN *.service.example gives
        // substringAfter('.') = service.example, which matches; a host without a dot yields an
        // empty string and never matches a wildcard.
        sans.any { san ->
            san == lower || (san.startsWith("*.") && lower.substringAfter('.', "") == san.removePrefix("*."))
        }
    } catch (_: Exception) {
        // Any failure reading the peer certificates counts as no match, so the connection is
        // rejected.
        false
    }
}

fun createPlatformHttpClient(): HttpClient {
    val bridgeDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Masked SNI hosts return here without consulting system DNS or DoH.
            if (maskedHosts.contains(hostname)) {
                return listOf(InetAddress.getByAddress(hostname, ByteArray(0)))
            }
            // These fixed service hosts also bypass system DNS and the DoH fallback.
            if (hostname.equals("cloud.service.example", true) || 
                hostname.equals("service.example", true) || 
                hostname.equals("upload.service.example", true)) {
                return listOf(InetAddress.getByAddress(hostname, ByteArray(0)))
            }
            if (hostname.equals("backups.service.example", true)) {
                return listOf(InetAddress.getByAddress(hostname, ByteArray(0)))
            }
            
            // 1. Try System DNS first
            try {
                val systemRes = Dns.SYSTEM.lookup(hostname)
                // An empty system result falls through to DoH, just like an exception.
                if (systemRes.isNotEmpty()) {
                    return systemRes
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeDns", "System DNS failed for $hostname: ${e.message}, trying anti-censorship fallbacks...")
            }
            
            // 2. Fallback to Cloudflare DNS over HTTPS (DoH)
            try {
                // System property bridge.doh.address points the DoH fallback elsewhere (tests: this machine).
                val url = URL("https://${System.getProperty("bridge.doh.address", "1.1.1.1")}/dns-query?name=$hostname&type=A")
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Accept", "application/dns-json")
                // Each DoH timeout is 3 s, so a stalled fallback costs about 6 s at most before
                // failing.
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                val jsonStr = conn.inputStream.bufferedReader().use { it.readText() }
                // Only the first dotted IPv4 "data" value is used; other records and IPv6 are
                // ignored.
                val regex = "\"data\":\\s*\"([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\"".toRegex()
                val match = regex.find(jsonStr)
                if (match != null) {
                    val ip = match.groupValues[1]
                    BridgeLog.i("BridgeDns", "Resolved $hostname$ip")
                    return listOf(InetAddress.getByName(ip))
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeDns", "DoH fallback failed for $hostname: ${e.message}")
            }
            
            // Reached when system DNS gave nothing and DoH failed or had no A record.
            throw UnknownHostException("Unable to resolve host \"$hostname\": System DNS and fallbacks failed")
        }
    }

    return HttpClient(OkHttp) {
        engine {
            config {
                dns(bridgeDns)
                socketFactory(AntiDpiSocketFactory())
                // The default OkHttp verifier is kept for every host not in maskedHosts.
                val verifier: HostnameVerifier = OkHttpClient().hostnameVerifier
                hostnameVerifier { hostname, session ->
                    if (maskedHosts.contains(hostname)) {
                        // A masked SNI host must present a certificate valid for our host.
                        certMatchesHost(session, OUR_HOST)
                    } else {
                        verifier.verify(hostname, session)
                    }
                }
                // HTTP/1.1 only; long-poll responses need the long read
                // timeout here and the matching Ktor timeouts below.
                protocols(listOf(Protocol.HTTP_1_1))
                // OkHttp may retry failed connections itself, underneath the interceptor's single
                // SNI retry.
                retryOnConnectionFailure(true)
                connectTimeout(15, TimeUnit.SECONDS)
                // A 90 s read timeout lets long-poll responses stay open.
                readTimeout(90, TimeUnit.SECONDS)
                writeTimeout(30, TimeUnit.SECONDS)
                addInterceptor(AntiDpiOurHostInterceptor)
            }
        }
        // The Ktor timeouts match OkHttp's connect and read values, so neither layer cuts a long
        // poll early.
        install(HttpTimeout) {
            requestTimeoutMillis = 90_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 90_000
        }
        install(WebSockets) {
        }
    }
}
