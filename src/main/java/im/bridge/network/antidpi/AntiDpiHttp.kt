package im.bridge.network.antidpi

import im.bridge.BridgeLog

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import java.security.NoSuchAlgorithmException

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Минимальный HTTPS GET с anti-DPI fallback'ом для наших доменов.
 *
 * Свой connect с выбранным SNI, а hostname SSLSession'а проверяем сами
 * по хосту из URL.
 */
object AntiDpiHttp {

    private val STATIC_HOSTS: Map<String, ByteArray> = mapOf(
        "cloud.vendor.example" to byteArrayOf(203.toByte(), 0, 113, 10),
        "vendor.example" to byteArrayOf(203.toByte(), 0, 113, 10),
        "upload.cloud.vendor.example" to byteArrayOf(203.toByte(), 0, 113, 10)
    // System property bridge.antidpi.address points the pins elsewhere (tests: this machine).
    ).mapValues { (_, ip) -> System.getProperty("bridge.antidpi.address")?.let { InetAddress.getByName(it).address } ?: ip }

    /** Хосты нашего продукта. */
    fun isOurHost(url: String): Boolean {
        return try {
            val host = URL(url).host.lowercase()
            STATIC_HOSTS.containsKey(host)
        } catch (e: Exception) { false }
    }

    /**
     * Один HTTPS GET. [sni] = анти-DPI домен или null для real-SNI (URL.host).
     * Возвращает [Response], читай [Response.body] в `use { }`. Не-2xx не считается
     * ошибкой — вызывающий сам разбирает status.
     * @throws IOException на любой транспортной проблеме.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun get(
        urlString: String,
        sni: String?,
        proxy: Proxy = Proxy.NO_PROXY,
        timeoutMs: Int = 15_000,
        redirects: Int = 3
    ): Response {
        val url = URL(urlString)
        require(url.protocol == "https") { "only https" }
        val realHost = url.host.lowercase()
        val port = if (url.port > 0) url.port else 443

        // 1) Connect на нужный host.
        val ip = STATIC_HOSTS[realHost]?.let { InetAddress.getByAddress(realHost, it) }
            ?: InetAddress.getByName(realHost)
        val tcp = if (proxy.type() == Proxy.Type.SOCKS) Socket(proxy) else Socket()
        tcp.tcpNoDelay = true
        tcp.soTimeout = timeoutMs
        // Для SOCKS — неразрешённый адрес (строка IP), для DIRECT — готовый IP.
        val dest = if (proxy.type() == Proxy.Type.SOCKS)
            InetSocketAddress.createUnresolved(ip.hostAddress, port)
        else InetSocketAddress(ip, port)
        tcp.connect(dest, timeoutMs)

        // 2) TLS-handshake с SNI = выбранный домен (анти-DPI или real).
        val sniHost = sni?.takeIf { it.isNotBlank() } ?: realHost
        val sf = SSLContext.getDefault().socketFactory
        val ssl = sf.createSocket(tcp, sniHost, port, true) as SSLSocket
        try {
            val params = ssl.sslParameters
            params.serverNames = listOf(SNIHostName(sniHost))
            ssl.sslParameters = params
            ssl.startHandshake()

            // 3) Сами проверяем: сертификат принадлежит realHost?
            val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
            if (!verifier.verify(realHost, ssl.session)) {
                throw IOException("certificate does not match $realHost (got via $sniHost)")
            }

            // 4) Пишем HTTP/1.0 запрос. HTTP/1.0 без keep-alive — читаем до EOF.
            val pathAndQuery = (url.path.ifBlank { "/" }) + (url.query?.let { "?$it" } ?: "")
            val req = buildString {
                append("GET ").append(pathAndQuery).append(" HTTP/1.0\r\n")
                append("Host: ").append(realHost).append("\r\n")
                append("User-Agent: BridgeKMP-Updater/1.0 (Android)\r\n")
                append("Accept: */*\r\n")
                append("Accept-Encoding: identity\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }
            ssl.getOutputStream().apply {
                write(req.toByteArray())
                flush()
            }

            // 5) Статус и заголовки читаем из того же BufferedInputStream,
            // который потом отдаём как тело.
            val bis = BufferedInputStream(ssl.getInputStream(), 65536)
            val statusLine = readLine(bis) ?: throw IOException("empty response")
            val statusCode = statusLine.split(' ', limit = 3).getOrNull(1)?.toIntOrNull()
                ?: throw IOException("bad status: $statusLine")
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(bis)
                if (line.isNullOrEmpty()) break
                val idx = line.indexOf(':')
                if (idx > 0) {
                    headers[line.substring(0, idx).trim().lowercase()] =
                        line.substring(idx + 1).trim()
                }
            }
            // 6) 3xx → следуем за Location.
            if (statusCode in 300..399 && redirects > 0) {
                val loc = headers["location"]
                if (!loc.isNullOrBlank()) {
                    // Относительный Location разрешаем от текущего URL.
                    ssl.close()
                    val target = URL(url, loc).toString()
                    // Для следующего hop'а решаем, нужно ли anti-DPI: наш хост или нет.
                    val nextSni = if (isOurHost(target)) sni else null
                    return get(target, nextSni, proxy, timeoutMs, redirects - 1)
                }
            }

            return Response(statusCode, headers, bis, ssl)
        } catch (e: Exception) {
            try { ssl.close() } catch (_: Exception) {}
            throw e
        }
    }

    /** GET → тело как текст. null, если ни один SNI-кандидат не дал 2xx. */
    fun fetchText(urlString: String, proxy: Proxy = Proxy.NO_PROXY): String? {
        for (sni in sniCandidates()) {
            try {
                get(urlString, sni, proxy, timeoutMs = 10_000).use { resp ->
                    markWorking(sni)
                    if (resp.status !in 200..299) {
                        BridgeLog.w("BridgeUpdater", "Anti-DPI fetch HTTP ${resp.status}: $urlString (${sni ?: "real"})")
                        return@use null
                    }
                    BridgeLog.i("BridgeUpdater", "Anti-DPI fetch OK: $urlString (${sni ?: "real"})")
                    return resp.body.readBytes().decodeToString()
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeUpdater", "Anti-DPI fetch failed via SNI ${sni ?: "real"}: ${e.message}")
                // пробуем следующий кандидат
            }
        }
        return null
    }

    /** GET → тело как байты. null, если ни один SNI-кандидат не дал 2xx. */
    fun fetchBytes(urlString: String, proxy: Proxy = Proxy.NO_PROXY): ByteArray? {
        for (sni in sniCandidates()) {
            try {
                get(urlString, sni, proxy, timeoutMs = 15_000).use { resp ->
                    markWorking(sni)
                    if (resp.status in 200..299) return resp.body.readBytes()
                }
            } catch (e: Exception) {
                BridgeLog.w("BridgeAntiDpi", "Anti-DPI fetchBytes failed via SNI ${sni ?: "real"}: ${e.message}")
            }
        }
        return null
    }

    /**
     * Скачать URL в файл через наш SNI-обход.
     * onProgress получит долю 0.0..1.0 если известен Content-Length. На ошибке
     * пробует следующий SNI-кандидат. true = файл получен и больше 100 000 байт.
     */
    fun downloadToFile(
        urlString: String,
        targetFile: File,
        proxy: Proxy = Proxy.NO_PROXY,
        onProgress: ((Float) -> Unit)
    ): Boolean {
        for (sni in sniCandidates()) {
            try {
                val ok = get(urlString, sni, proxy, timeoutMs = 60_000)
                    .use { resp ->
                        markWorking(sni)
                        if (resp.status !in 200..299) {
                            BridgeLog.w("BridgeUpdater", "Anti-DPI download HTTP ${resp.status} for $urlString")
                            return@use false
                        }
                        val contentLength = resp.getContentLength()
                        FileOutputStream(targetFile).use { fos ->
                            val buf = ByteArray(65536)
                            var total = 0L
                            var n: Int
                            val ins = resp.body
                            while (ins.read(buf).also { n = it } != -1) {
                                fos.write(buf, 0, n)
                                total += n
                                if (contentLength > 0) {
                                    onProgress((total.toFloat() / contentLength))
                                }
                            }
                            fos.flush()
                        }
                        (targetFile.exists() && targetFile.length() > 100_000L)
                            .also { ok ->
                                if (ok) BridgeLog.i("BridgeUpdater",
                                    "Anti-DPI download OK: ${targetFile.length()} bytes (SNI ${sni ?: "real"})")
                            }
                    }
                if (ok) return true
            } catch (e: Exception) {
                BridgeLog.w("BridgeUpdater", "Anti-DPI download failed via SNI ${sni ?: "real"}: ${e.message}")
            }
        }
        return false
    }

    /**
     * Список SNI-кандидатов для [get]; null = real-SNI.
     * Анти-DPI выключен: только [real]. Включён: [активный] + до 2 случайных
     * не остывающих SNI из пула + [real].
     *
     * Источник — [AntiDpiSniManager].
     */
    fun sniCandidates(): List<String?> {
        if (!AntiDpiSniManager.isAntiDpiEnabled.value) {
            return listOf(null)
        }
        val active = AntiDpiSniManager.activeSni.takeIf { it.isNotBlank() }
        // До 2 живых кандидатов ≠ active в случайном порядке.
        val others = AntiDpiSniManager.allSnis
            .filter { !it.isBlank() && it != active && !AntiDpiSniManager.isCoolingDown(it) }
            .shuffled()
            .take(2)
        return listOfNotNull(active) + others + listOf(null)
    }

    /** Сообщаем менеджеру об успешном SNI (real-SNI не отмечаем). */
    private fun markWorking(sni: String?) {
        if (sni != null) AntiDpiSniManager.reportSuccess(sni)
    }

    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
            if (sb.length > 16384) throw IOException("header line too long")
        }
    }

    /**
     * HTTP-ответ. Тело — поток сразу после заголовков, читается до EOF.
     * Закрытие — через `use {}`.
     */
    class Response(
        val status: Int,
        val headers: Map<String, String>,
        val body: InputStream,
        private val socket: Socket
    ) : AutoCloseable {
        fun getContentLength(): Long = headers["content-length"]?.toLongOrNull() ?: -1L
        override fun close() {
            try { socket.close() } catch (_: Exception) {}
        }
    }
}
