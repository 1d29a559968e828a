package im.bridge.network

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import okhttp3.OkHttpClient

/** A self-signed certificate made at test time with the JDK's keytool, for local TLS servers. */
object TestTls {
    private const val PASS = "changeit"

    private val file by lazy { File.createTempFile("local-tls", ".p12").apply { delete(); deleteOnExit() } }

    private val keyStore: KeyStore by lazy {
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "local", "-keyalg", "EC", "-dname", "CN=localhost", "-validity", "2",
            "-ext", "SAN=dns:localhost,dns:cloud.vendor.example,dns:updates.example,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", PASS, "-keypass", PASS,
        ).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
    }

    /** Server side: presents the certificate. */
    val server: SSLContext by lazy {
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASS.toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private var saved: Pair<SSLContext, HostnameVerifier>? = null
    private var savedTrustStore: Map<String, String?>? = null

    /**
     * The JVM trusts the certificate, as a device trusts the real hosts, and gets Android's default
     * hostname verifier (the JDK's default one refuses every host); SSL contexts made afresh trust it too
     * (the trust store properties). [restore] undoes all.
     * The tests run with Robolectric's ConscryptMode OFF: the JDK's TLS server shows the requested SNI.
     */
    fun trustIt() {
        if (saved == null) saved = SSLContext.getDefault() to HttpsURLConnection.getDefaultHostnameVerifier()
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) })
        HttpsURLConnection.setDefaultHostnameVerifier(OkHttpClient().hostnameVerifier)
        val store = mapOf("javax.net.ssl.trustStore" to file.path, "javax.net.ssl.trustStorePassword" to PASS, "javax.net.ssl.trustStoreType" to "PKCS12")
        if (savedTrustStore == null) savedTrustStore = store.mapValues { System.getProperty(it.key) }
        store.forEach { (key, value) -> System.setProperty(key, value) }
    }

    fun restore() {
        saved?.let { (context, verifier) -> SSLContext.setDefault(context); HttpsURLConnection.setDefaultHostnameVerifier(verifier) }
        saved = null
        savedTrustStore?.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        savedTrustStore = null
    }

    /** HTTPS on 127.0.0.1: answers each GET "ok" after [delayMs]; [seen] gets "SNI Host-header" per request. */
    fun httpsServer(delayMs: Long = 0, seen: MutableList<String>? = null): ServerSocket {
        val ss = server.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!ss.isClosed) {
                val s = try { ss.accept() as SSLSocket } catch (e: Exception) { break }
                thread(isDaemon = true) {
                    runCatching { s.use {
                        val head = s.getInputStream().bufferedReader().lineSequence().takeWhile { it.isNotEmpty() }.toList()
                        val sni = (s.session as ExtendedSSLSession).requestedServerNames.filterIsInstance<SNIHostName>().firstOrNull()?.asciiName
                        seen?.add("$sni ${head.first { it.startsWith("Host:") }.substringAfter(": ")}")
                        Thread.sleep(delayMs)
                        s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 2\r\n\r\nok".toByteArray())
                    } }
                }
            }
        }
        return ss
    }
}
