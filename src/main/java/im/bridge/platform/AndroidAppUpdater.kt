/*
 * Checks a fixed list of update sources for a newer app release and, when asked, downloads the
 * release APK and hands it to the system package installer. checkForUpdate fetches each source's
 * JSON through fetchUrlWithAntiDpiAndProxy and keeps the highest version that has both a version
 * and an APK link. It returns that version as UpdateInfo. downloadAndInstallUpdate stores the
 * expected SHA-256 in a shared volatile field, then tries a direct download, then a mirror, then
 * the system DownloadManager; a successful path ends in installApk, which reads that field. Every
 * HttpURLConnection here is made by openConnection, which applies the saved proxy and anti-DPI
 * settings.
 */
package im.bridge.platform

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import im.bridge.BridgeLog
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.antidpi.AntiDpiHttp
import im.bridge.network.antidpi.AntiDpiSniManager
import im.bridge.network.antidpi.AntiDpiSocketFactory
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Implements PlatformAppUpdater over a Context, which is used for settings storage, the app's
 * downloads directory, system services and starting activities.
 */
class AndroidAppUpdater(private val context: Context) : PlatformAppUpdater {
    private val json = Json { ignoreUnknownKeys = true }
    // System property bridge.updates.url points the update host elsewhere (tests: this machine, with a port).
    private val updatesUrl = System.getProperty("bridge.updates.url", "https://updates.example")

    /**
     * Runs on the IO dispatcher and doesn't throw for a bad source: a source's failure is logged
     * and the loop moves on. Returns null when no source yields both a version and an APK URL.
     * Otherwise it returns the highest version found, and isNew tells whether that version beats
     * currentVersion.
     */
    override suspend fun checkForUpdate(currentVersion: String): UpdateInfo? {
        return withContext(Dispatchers.IO) {
            // Order matters for ties: a later source replaces the result only with a strictly
            // higher version. On equal versions the earlier source's URL, changelog and digest are
            // kept.
            val sources = listOf(
                "$updatesUrl/bridge-update.json",
                "$updatesUrl/updates/version.json",
                "https://api.github.com/repos/example-dev/bridge-updates/releases/latest",
                "https://raw.githubusercontent.com/example-dev/bridge-updates/main/version.json"
            )

            var combinedResult: UpdateInfo? = null
            // The -kmp suffix is stripped so that 2.4.1-kmp compares as 2.4.1. Without this,
            // isVersionNewer would drop the part 1-kmp because it isn't an integer, leaving [2,4].
            val cleanCurrentForCompare = currentVersion.replace("-kmp", "").trim()

            for (sourceUrl in sources) {
                try {
                    // Try with anti-DPI / DoH / Proxy routing
                    val text = fetchUrlWithAntiDpiAndProxy(sourceUrl)

                    val raw = text?.trim()
                    // Only a body that looks like a single JSON object is parsed, so HTML error
                    // pages and empty bodies are skipped without an exception.
                    if (raw != null && raw.startsWith("{") && raw.endsWith("}")) {
                        // The version comes from versionName, then version, then a GitHub-style
                        // tag_name with a leading v removed (v2.5.0 becomes 2.5.0). A missing
                        // value becomes an empty string, which later disqualifies this source.
                        val obj = json.parseToJsonElement(raw).jsonObject
                        
                        // Extract latest version from available keys
                        val latestVersion = obj["versionName"]?.jsonPrimitive?.content
                            ?: obj["version"]?.jsonPrimitive?.content
                            ?: obj["tag_name"]?.jsonPrimitive?.content?.removePrefix("v")
                            ?: ""
                        
                        // Extract APK download URL from available structures
                        var apkUrl = obj["downloadUrl"]?.jsonPrimitive?.content
                        // When there is no downloadUrl, the GitHub release layout is tried: the
                        // first asset whose name ends in .apk supplies its browser_download_url.
                        if (apkUrl == null) {
                            // A malformed assets value, such as a non-array or entries that aren't
                            // objects, throws here and is treated as no URL instead of abandoning
                            // the whole source.
                            apkUrl = try {
                                obj["assets"]?.jsonArray?.firstOrNull { asset ->
                                    val assetObj = asset.jsonObject
                                    val name = assetObj["name"]?.jsonPrimitive?.content
                                    name != null && name.endsWith(".apk")
                                }?.jsonObject?.get("browser_download_url")?.jsonPrimitive?.content
                            } catch (e: Exception) { null }
                            
                            // fallback directly from url if it is apk
                            if (apkUrl == null) {
                                // Last resort: a top-level url field is used only when it points
                                // straight at an .apk file.
                                val fallbackUrl = obj["url"]?.jsonPrimitive?.content
                                if (fallbackUrl != null && fallbackUrl.endsWith(".apk")) {
                                    apkUrl = fallbackUrl
                                }
                            }
                        }

                        // The changelog comes from changelog, notes or body, in that order, with a
                        // fixed Russian default about stability and call improvements when none is
                        // present.
                        val changelog = obj["changelog"]?.jsonPrimitive?.content
                            ?: obj["notes"]?.jsonPrimitive?.content
                            ?: obj["body"]?.jsonPrimitive?.content
                            ?: "Улучшения стабильности и звонков"

                        // A source counts only when both the version and the APK URL are
                        // non-blank.
                        if (latestVersion.isNotBlank() && !apkUrl.isNullOrBlank()) {
                            val cleanLatest = latestVersion.replace("-kmp", "").trim()
                            BridgeLog.i("BridgeUpdater", "Source ${sourceUrl} -> $latestVersion")
                            
                            // If we haven't found any version yet, or this version is strictly newer than current combinedResult
                            val prevVersionClean = combinedResult?.latestVersion?.replace("-kmp", "")?.trim()
                            // Example: sources giving 2.4.0 and then 2.5.0 keep 2.5.0. A third
                            // source giving 2.5.0 again is ignored, because isVersionNewer returns
                            // false for equal versions.
                            if (prevVersionClean == null || isVersionNewer(cleanLatest, prevVersionClean)) {
                                // isNew is measured against the installed version, so a non-null
                                // result can still carry isNew false when the best source isn't
                                // newer. Callers must check the flag, not just the null.
                                val isNew = isVersionNewer(cleanLatest, cleanCurrentForCompare)
                                // Optional release-file SHA-256. Only a 64-char value is accepted
                                // (lowercased); anything else is ignored and the update simply
                                // proceeds without verification.
                                val sha256 = obj["sha256"]?.jsonPrimitive?.content
                                    ?.lowercase()
                                    ?.takeIf { it.length == 64 }
                                // latestVersion is stored as received, e.g. 2.5.0-kmp, which is
                                // why the comparison above strips the suffix again for each later
                                // source.
                                combinedResult = UpdateInfo(isNew, latestVersion, apkUrl, changelog, sha256)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Network, parse and cast errors for one source end here at debug level and
                    // don't stop the remaining sources.
                    BridgeLog.d("BridgeUpdater", "Check update failed on $sourceUrl: ${e.message}")
                }
            }

            combinedResult
        }
    }

    /**
     * Compares dot-separated integer parts from left to right and pads the shorter list with
     * zeros. Parts that aren't integers are dropped, which shifts later parts left: 1.beta.3
     * becomes [1,3]. Example: 2.10 vs 2.9 compares 10 against 9 and returns true. 2.0 vs 2 pads to
     * [2,0] vs [2,0] and returns false.
     */
    private fun isVersionNewer(latest: String, current: String): Boolean {
        if (latest == current) return false
        val latestParts = latest.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val maxSize = maxOf(latestParts.size, currentParts.size)
        for (i in 0 until maxSize) {
            val lp = if (i < latestParts.size) latestParts[i] else 0
            val cp = if (i < currentParts.size) currentParts[i] else 0
            if (lp > cp) return true
            if (lp < cp) return false
        }
        // Versions that differ as text but parse to the same numbers, such as 2.0 and 2.0.0, count
        // as not newer.
        return false
    }

    /**
     * Written by downloadAndInstallUpdate before it starts any work, and read by installApk later
     * on an IO thread or in the download receiver; Volatile makes the write visible there. Each
     * call replaces the value, and installApk uses whatever value is current when it runs.
     */
    @Volatile
    private var expectedSha256: String? = null

    /**
     * Returns at once. The download and install run in a new IO coroutine, and results reach the
     * caller only through onProgress and onError. On Android 8.0 and later, if the app may not
     * install packages, it opens that settings screen, reports an error and starts no download.
     */
    override fun downloadAndInstallUpdate(
        downloadUrl: String,
        fileName: String,
        onProgress: (Float) -> Unit,
        onError: (String) -> Unit,
        sha256: String?
    ) {
        // Release-file SHA-256 (from UpdateInfo). Only used when the source declares one;
        // checked in installApk before handing the file to the installer.
        expectedSha256 = sha256?.lowercase()
        // Check unknown sources (Android >= 8.0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pm = context.packageManager
            if (!pm.canRequestPackageInstalls()) {
                try {
                    // The package: URI scopes the settings screen to this app. NEW_TASK is needed
                    // because getPlatformAppUpdater passes the application context, and starting
                    // an activity from a non-Activity context requires that flag.
                    val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settingsIntent)
                } catch (e: Exception) {
                    // Ignore
                }
                // The error is reported even when the settings screen opened, so the user calls
                // this again after granting the permission.
                onError("Разрешите установку из этого источника в открывшихся настройках и нажмите снова")
                return
            }
        }

        // Start background download job
        CoroutineScope(Dispatchers.IO).launch {
            // installApk later shares this exact path through the package's fileprovider
            // authority. DownloadManager, when used, also writes its file here.
            val apkFile = File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), fileName)
            try {
                // A leftover file from an earlier attempt is removed so that the size checks below
                // only see bytes from this run.
                if (apkFile.exists()) {
                    apkFile.delete()
                }

                // Try a direct download first (AntiDpiHttp for our hosts, then a plain connection)
                BridgeLog.i("BridgeUpdater", "Starting direct Anti-DPI download from: $downloadUrl")
                // onProgress is called from this IO thread. A true result still goes through the
                // size check, because a body under 100000 bytes, such as an error page served with
                // status 200, is not treated as an APK.
                var success = downloadFileDirect(downloadUrl, apkFile, onProgress)

                // Check if direct download failed or file is invalid
                if (!success || !apkFile.exists() || apkFile.length() < 100000L) {
                    // The mirror file name is rebuilt from fileName. Bridge-KMP-v2.5.0.apk and
                    // Bridge-KMP-v2.5.0-debug.apk both give baseVer 2.5.0 and the mirror path
                    // .../updates/Bridge-KMP-v2.5.0-debug.apk.
                    val baseVer = fileName.removePrefix("Bridge-KMP-v").removeSuffix(".apk").removeSuffix("-debug")
                    // URLs containing bridge-updates map to the configurable update host. Any
                    // other URL maps to a single fixed raw file.
                    val mirrorUrl = if (downloadUrl.contains("bridge-updates")) {
                        "$updatesUrl/updates/Bridge-KMP-v$baseVer-debug.apk"
                    } else {
                        "https://raw.githubusercontent.com/example-dev/bridge-updates/main/BridgeKMP-debug.apk"
                    }

                    BridgeLog.w("BridgeUpdater", "Direct download failed, trying mirror: $mirrorUrl")
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }
                    success = downloadFileDirect(mirrorUrl, apkFile, onProgress)
                }

                // The retry above triggers below 100000 bytes, but installing needs more than
                // 100000. A file of exactly 100000 bytes therefore skips the mirror and goes to
                // DownloadManager.
                if (success && apkFile.exists() && apkFile.length() > 100000L) {
                    BridgeLog.i("BridgeUpdater", "Direct download finished successfully: ${apkFile.length()} bytes")
                    // installApk runs on this IO coroutine, so onError may be called off the main
                    // thread.
                    installApk(context, apkFile, onError)
                } else {
                    // If both failed, fallback to old DownloadManager as last resort
                    BridgeLog.w("BridgeUpdater", "Direct download failed or file small, fallback to DownloadManager...")
                    // A partial file from the failed downloads is not left for the system download.
                    if (apkFile.exists()) {
                        apkFile.delete()
                    }
                    // DownloadManager fetches the original URL, not the mirror, and doesn't use
                    // the proxy or anti-DPI routing from openConnection.
                    downloadViaDownloadManager(downloadUrl, fileName, apkFile, onError)
                }
            } catch (e: Exception) {
                BridgeLog.e("BridgeUpdater", "Direct download exception: ${e.message}, falling back to DownloadManager")
                // Any exception thrown in the block above also falls back to DownloadManager with
                // the original URL.
                downloadViaDownloadManager(downloadUrl, fileName, apkFile, onError)
            }
        }
    }

    /**
     * Returns true only when a 2xx body was written in full to targetFile. Any exception, non-2xx
     * status or failed redirect target returns false. For hosts that AntiDpiHttp recognises, a
     * true result from its downloadToFile is final. Otherwise this falls through to a plain
     * connection, whose FileOutputStream overwrites the file.
     */
    private fun downloadFileDirect(urlString: String, targetFile: File, onProgress: (Float) -> Unit): Boolean {
        // Our hosts go through AntiDpiHttp first; if that fails, fall through to openConnection().
        if (AntiDpiHttp.isOurHost(urlString)) {
            if (AntiDpiHttp.downloadToFile(urlString, targetFile, onProgress = onProgress)) return true
            BridgeLog.w("BridgeUpdater", "AntiDpiHttp download failed for $urlString, trying openConnection fallback...")
        }

        var connection: HttpURLConnection? = null
        var input: InputStream? = null
        var output: FileOutputStream? = null
        try {
            connection = openConnection(urlString)
            // Automatic following doesn't cross protocols, for example from https to http, so 301,
            // 302 and 303 can still arrive and are handled below.
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15000
            connection.readTimeout = 30000

            // Follow one redirect manually (also across hosts)
            connection.connect()
            var responseCode = connection.responseCode
            // Only one extra hop is taken. If the Location target redirects again, its 3xx code
            // fails the 2xx check and the method returns false.
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || 
                responseCode == HttpURLConnection.HTTP_MOVED_TEMP || 
                responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                
                val newLocation = connection.getHeaderField("Location")
                // The first connection is closed here because the finally block only disconnects
                // the connection the variable holds last.
                connection.disconnect()
                if (!newLocation.isNullOrBlank()) {
                    connection = openConnection(newLocation)
                    connection.connectTimeout = 15000
                    connection.readTimeout = 30000
                    connection.connect()
                    responseCode = connection.responseCode
                }
            }

            if (responseCode !in 200..299) {
                BridgeLog.w("BridgeUpdater", "Download HTTP response $responseCode")
                return false
            }

            // contentLength is -1 when the server sends no length, for example with chunked
            // encoding, and then no progress is reported. For a 2000000-byte file, onProgress
            // receives about 0.0164 after the first 32768 bytes.
            val fileLength = connection.contentLength.toLong()
            input = connection.inputStream
            output = FileOutputStream(targetFile)

            val data = ByteArray(32768)
            var total: Long = 0
            var count: Int
            // Bytes go to disk in 32 KB chunks, so memory use doesn't grow with the file size.
            while (input.read(data).also { count = it } != -1) {
                total += count
                output.write(data, 0, count)
                if (fileLength > 0) {
                    onProgress(total.toFloat() / fileLength.toFloat())
                }
            }
            output.flush()
            return true
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpdater", "downloadFileDirect error: ${e.message}")
            return false
        } finally {
            // Each close is guarded on its own, so one failing close doesn't skip the others or
            // replace the return value.
            if (input != null) {
                try { input.close() } catch (e: Exception) {}
            }
            if (output != null) {
                try { output.close() } catch (e: Exception) {}
            }
            if (connection != null) {
                try { connection.disconnect() } catch (e: Exception) {}
            }
        }
    }

    /**
     * Hands the download to the system service and returns once it is queued. Installing happens
     * later in a receiver registered on context. Errors before queuing, including a missing
     * service, reach onError at once.
     */
    private fun downloadViaDownloadManager(
        url: String,
        fileName: String,
        targetFile: File,
        onError: (String) -> Unit
    ) {
        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm == null) {
                onError("DownloadManager недоступен")
                return
            }

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle("Обновление Bridge KMP")
                setDescription("Загрузка новой версии $fileName...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // This is the same app-specific path the direct download used, so installApk
                // shares the file through the same FileProvider path.
                setDestinationUri(Uri.fromFile(targetFile))
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadId = dm.enqueue(request)
            BridgeLog.i("BridgeUpdater", "Enqueued APK download id=$downloadId to ${targetFile.absolutePath}")

            // Receiver to trigger installer after finished download
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent?) {
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    // Completed downloads from other requests also arrive here. The id check
                    // ignores them, and the receiver stays registered until its own id arrives.
                    if (id == downloadId) {
                        try {
                            // Unregistering first means installation runs at most once per
                            // receiver.
                            context.unregisterReceiver(this)
                        } catch (e: Exception) { }

                        // Completion is also broadcast for failed downloads, so the file is
                        // checked for existence and non-zero size. Unlike the direct path, no
                        // 100000-byte floor applies here.
                        if (targetFile.exists() && targetFile.length() > 0) {
                            installApk(context, targetFile, onError)
                        } else {
                            onError("Файл обновления не найден после загрузки")
                        }
                    }
                }
            }

            // Context.RECEIVER_EXPORTED exists from Android 13 on. The completion broadcast comes
            // from the system download service, which runs outside this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED)
            } else {
                context.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            }
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpdater", "Download error: ${e.message}")
            onError(e.message ?: "Ошибка загрузки")
        }
    }

    /**
     * Fetch text over the network using AntiDpiHttp for OUR hosts, with a plain
     * proxy-respecting HttpURLConnection fallback.
     */
    private fun fetchUrlWithAntiDpiAndProxy(urlString: String): String? {
        // A blank AntiDpiHttp result counts as failure, the same as null, so the plain path is
        // tried.
        if (AntiDpiHttp.isOurHost(urlString)) {
            val viaAntiDpi = AntiDpiHttp.fetchText(urlString)
            if (!viaAntiDpi.isNullOrBlank()) return viaAntiDpi
            BridgeLog.w("BridgeUpdater", "AntiDpiHttp fetchText failed for $urlString, trying openConnection fallback...")
        }
        // Fallback: plain connection (respects proxy via openConnection()).
        var conn: HttpURLConnection? = null
        // Returns null on a non-2xx status or on any exception. The early return inside try still
        // runs finally, so the connection is disconnected on every path.
        return try {
            conn = openConnection(urlString)
            // These timeouts are shorter than the file download's 15 s and 30 s, which bounds how
            // long four sources tried in turn can take.
            conn.connectTimeout = 8000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                BridgeLog.d("BridgeUpdater", "HTTP code $code for $urlString")
                return null
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            BridgeLog.d("BridgeUpdater", "fetchUrl error for $urlString: ${e.message}")
            null
        } finally {
            try {
                conn?.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Builds a fresh connection on each call and reloads the saved connection settings each time,
     * so changes apply to the next request. A proxy is used only when proxy is enabled in
     * CUSTOM_PROXY mode with a non-blank host and a positive port. SOCKS5 and HTTP map to java.net
     * proxies, and any other type connects directly.
     */
    private fun openConnection(urlString: String): HttpURLConnection {
        val platformSettings = PlatformSettingsStorage(context)
        val repo = SettingsRepository(platformSettings)
        val config = repo.loadConnectionConfig()

        val url = URL(urlString)
        val proxy = if (config.isProxyEnabled &&
            config.proxyMode == ProxyMode.CUSTOM_PROXY &&
            config.customProxy.host.isNotBlank() &&
            config.customProxy.port > 0) {
            when (config.customProxy.type) {
                ProxyType.SOCKS5 -> Proxy(Proxy.Type.SOCKS, InetSocketAddress(config.customProxy.host, config.customProxy.port))
                ProxyType.HTTP -> Proxy(Proxy.Type.HTTP, InetSocketAddress(config.customProxy.host, config.customProxy.port))
                else -> Proxy.NO_PROXY
            }
        } else {
            Proxy.NO_PROXY
        }

        val conn = if (proxy != Proxy.NO_PROXY) {
            url.openConnection(proxy) as HttpURLConnection
        } else {
            url.openConnection() as HttpURLConnection
        }

        conn.setRequestProperty("User-Agent", "BridgeKMP/1.0 (Android; Anti-DPI)")

        // SNI and anti-DPI socket changes apply only to HTTPS. Plain http connections get only the
        // proxy and the User-Agent.
        if (conn is HttpsURLConnection) {
            val isAntiDpiEnabled = repo.loadIsAntiDpiEnabled()
            val storedSni = repo.loadSelectedSni()
            // A saved SNI takes priority. A blank saved value falls back to
            // AntiDpiSniManager.activeSni, which is read once per connection.
            val finalSni = storedSni.ifBlank { AntiDpiSniManager.activeSni }

            if (isAntiDpiEnabled) {
                try {
                    val sslContext = SSLContext.getInstance("TLS")
                    // Passing nulls uses the platform's default key managers, trust managers and
                    // random source, so server certificates are checked against the default trust
                    // store.
                    sslContext.init(null, null, null)
                    val rawSocketFactory = sslContext.socketFactory
                    val antiDpiSocketFactory = AntiDpiSocketFactory(rawSocketFactory)

                    // createSocket with an existing socket wraps it through the raw factory, and
                    // all the other overloads go through AntiDpiSocketFactory. Either way the SNI
                    // is rewritten afterwards.
                    conn.sslSocketFactory = object : SSLSocketFactory() {
                        override fun getDefaultCipherSuites(): Array<String> = rawSocketFactory.defaultCipherSuites
                        override fun getSupportedCipherSuites(): Array<String> = rawSocketFactory.supportedCipherSuites

                        private fun setSniHost(socket: java.net.Socket, sni: String) {
                            // Non-SSL sockets and a blank SNI leave the socket as it is. If
                            // setting the name fails, the handshake uses whatever server name the
                            // socket already had.
                            if (socket is SSLSocket && sni.isNotBlank()) {
                                try {
                                    val params = socket.sslParameters
                                    // Replaces the server name list with a single entry. Hostname
                                    // checks on the certificate are separate from SNI and aren't
                                    // changed by this.
                                    params.serverNames = listOf(javax.net.ssl.SNIHostName(sni))
                                    socket.sslParameters = params
                                } catch (e: Exception) {
                                    // Ignore
                                }
                            }
                        }

                        override fun createSocket(s: java.net.Socket, host: String, port: Int, autoClose: Boolean): java.net.Socket {
                            val socket = rawSocketFactory.createSocket(s, host, port, autoClose)
                            setSniHost(socket, finalSni)
                            return socket
                        }

                        override fun createSocket(host: String, port: Int): java.net.Socket {
                            val socket = antiDpiSocketFactory.createSocket(host, port)
                            setSniHost(socket, finalSni)
                            return socket
                        }

                        override fun createSocket(host: String, port: Int, localHost: java.net.InetAddress, localPort: Int): java.net.Socket {
                            val socket = antiDpiSocketFactory.createSocket(host, port, localHost, localPort)
                            setSniHost(socket, finalSni)
                            return socket
                        }

                        override fun createSocket(host: java.net.InetAddress, port: Int): java.net.Socket {
                            val socket = antiDpiSocketFactory.createSocket(host, port)
                            setSniHost(socket, finalSni)
                            return socket
                        }

                        override fun createSocket(address: java.net.InetAddress, port: Int, localAddress: java.net.InetAddress, localPort: Int): java.net.Socket {
                            val socket = antiDpiSocketFactory.createSocket(address, port, localAddress, localPort)
                            setSniHost(socket, finalSni)
                            return socket
                        }
                    }
                } catch (e: Exception) {
                    // If the TLS setup throws before the factory is assigned, the connection keeps
                    // its default socket factory and the request runs without anti-DPI.
                    BridgeLog.w("BridgeUpdater", "Failed to configure AntiDpi SSL: ${e.message}")
                }
            }
        }

        return conn
    }

    /**
     * When expectedSha256 is set, the file is checked against it before the system installer opens
     * through an ACTION_VIEW intent. With no declared digest, the file goes to the installer
     * unchecked. Errors are passed to onError rather than thrown.
     */
    private fun installApk(ctx: Context, file: File, onError: (String) -> Unit = {}) {
        // Fail-closed verification: when a SHA-256 was declared, an unreadable file or a digest
        // mismatch deletes the file and refuses to install.
        val expected = expectedSha256
        if (!expected.isNullOrBlank()) {
            val actual = try {
                val md = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        md.update(buf, 0, n)
                    }
                }
                // Each byte becomes two lowercase hex digits, giving a 64-character string
                // comparable with the lowercased expected value. A read error makes the comparison
                // fail.
                md.digest().joinToString("") { "%02x".format(it) }
            } catch (e: Exception) { "" }
            if (actual != expected) {
                BridgeLog.e("BridgeUpdater", "SHA-256 mismatch: expected $expected, got $actual — update discarded")
                try { file.delete() } catch (e: Exception) { /* ignore */ }
                onError("контрольная сумма файла не совпала с серверной — файл удалён, попробуйте ещё раз")
                return
            }
            BridgeLog.i("BridgeUpdater", "SHA-256 verified")
        }
        var error: String? = null
        try {
            // From Android 7.0 on, file: URIs can't be passed to other apps, so a content URI from
            // the package's fileprovider authority is used. getUriForFile throws if that authority
            // doesn't cover this file, and the catch below reports it.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            } else {
                Uri.fromFile(file)
            }
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, and
                // NEW_TASK allows starting it from a non-Activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            ctx.startActivity(installIntent)
            BridgeLog.i("BridgeUpdater", "Prompted user to install APK: ${file.absolutePath}")
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpdater", "Failed to start APK installer: ${e.message}")
            error = "не удалось открыть установщик: ${e.message}"
        }
        // onError is called after the try, so an exception thrown by the callback itself isn't
        // caught and reported as an installer failure.
        error?.let(onError)
    }
}

/** Throws until MainActivity has set the app context; AutoUpdatePrompt then shows nothing. */
fun getPlatformAppUpdater(): PlatformAppUpdater =
    AndroidAppUpdater(im.bridge.AndroidAppContext.appContext ?: error("AndroidAppContext not initialized"))
