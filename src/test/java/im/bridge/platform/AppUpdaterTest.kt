/*
 * Tests AndroidAppUpdater against a local HTTPS server that serves an update manifest, an APK and
 * downloads that break off. Before each test the server is started with the test TLS identity, and
 * its address is put into the bridge.updates.url property. After each test the property is
 * cleared, the server is stopped and trust is restored. Paths ending in broken.apk or -debug.apk
 * send only part of the body they promise. The manifest's downloadUrl points at the full APK.
 */
package im.bridge.platform

import android.app.Application
import android.app.DownloadManager
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import im.bridge.network.TestTls
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/** updates.example is this machine by the run's hosts file (src/test/hosts); bridge.updates.url adds the port. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The APK body is 150,000 bytes, of which the broken paths send only 50,000.
     */
    private val apk = ByteArray(150_000) { it.toByte() }
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * The host name resolves to this machine, and the port is the one this instance's server bound
     * to.
     */
    private val base get() = "https://updates.example:${server.address.port}"

    @Before
    fun start() {
        TestTls.trustIt()
        server.httpsConfigurator = HttpsConfigurator(TestTls.server)
        server.createContext("/") { ex ->
            if (ex.requestURI.path.endsWith("broken.apk") || ex.requestURI.path.endsWith("-debug.apk")) {
                // The connection drops a third of the way through the file.
                ex.sendResponseHeaders(200, apk.size.toLong())
                // The header promises all 150,000 bytes, but only 50,000 are written before the
                // exchange closes, so the client sees the stream end early.
                ex.responseBody.apply { write(apk, 0, 50_000); flush() }
                return@createContext ex.close()
            }
            val body = when (ex.requestURI.path) {
                "/bridge-update.json" -> """{"versionName":"2.5.0-kmp","downloadUrl":"$base/app.apk","changelog":"Звонки"}""".toByteArray()
                "/app.apk" -> apk
                else -> null
            }
            // Unknown paths get 404 with length -1, meaning no body. Known paths get their exact
            // length.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { body?.let(it::write) }
        }
        server.start()
        System.setProperty("bridge.updates.url", base)
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("bridge.updates.url")
        TestTls.restore()
    }

    @Test
    fun checkReadsTheManifestAndComparesVersionsByNumber() = runBlocking {
        val updater = AndroidAppUpdater(app)
        // The manifest's 2.5.0-kmp is newer than 2.4.9.
        val info = updater.checkForUpdate("2.4.9")!!
        assertTrue(info.hasUpdate)
        assertEquals("2.5.0-kmp", info.latestVersion)
        assertEquals("$base/app.apk", info.downloadUrl)
        assertEquals("Звонки", info.changeLog)
        // Equal versions mean no update. 2.10.0 counts as newer than 2.5.0, so the parts are
        // compared as numbers; compared as text, 2.10.0 would sort before 2.5.0.
        assertFalse(updater.checkForUpdate("2.5.0-kmp")!!.hasUpdate)
        assertFalse(updater.checkForUpdate("2.10.0")!!.hasUpdate)
    }

    @Test
    fun downloadWithAnotherSha256IsDeletedAndNotInstalled() {
        // The install permission is granted, so only the checksum can stop the install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val errors = ArrayBlockingQueue<String>(1)
        // The expected SHA-256 is a 64-character hex string that the APK does not hash to. The
        // error is collected in a one-slot queue because it arrives asynchronously.
        AndroidAppUpdater(app).downloadAndInstallUpdate("$base/app.apk", "Bridge-KMP-v2.5.0.apk", {}, { errors.add(it) }, "ab".repeat(32))
        assertTrue(errors.poll(20, TimeUnit.SECONDS)!!.startsWith("контрольная сумма"))
        // The mismatched file is deleted from the app's Download directory, and no install
        // activity is started.
        assertFalse(File(app.getExternalFilesDir("Download"), "Bridge-KMP-v2.5.0.apk").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The direct download and its mirror both break off: the system download is left no partial file. */
    @Test
    fun brokenDownloadsLeaveNoPartialFileForTheSystemDownload() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // No checksum is given. Both direct attempts fail partway through the file, so the updater
        // hands the download to the system DownloadManager.
        AndroidAppUpdater(app).downloadAndInstallUpdate("$base/bridge-updates/broken.apk", "Bridge-KMP-v2.5.0.apk", {}, {}, null)
        val until = System.currentTimeMillis() + 20_000
        // The hand-off happens in the background, so the test checks every 50 ms, for up to 20
        // seconds, until a request is enqueued.
        while (downloads.requestCount == 0 && System.currentTimeMillis() < until) Thread.sleep(50)
        // Exactly one system download is enqueued, and the partial file from the direct attempts
        // is gone.
        assertEquals(1, downloads.requestCount)
        assertFalse(File(app.getExternalFilesDir("Download"), "Bridge-KMP-v2.5.0.apk").exists())
    }
}
