/*
 * Brings MainActivity and BridgeConnectionService in the way Android does: by notification actions
 * and taps, view links, share intents, an update server and the diagnostic-log upload. The
 * activity is built and driven by hand through an ActivityController, and the Compose rule takes
 * its activity from that controller, so launch must run before any Compose call. Work that waits
 * on the network runs in background(), while the test thread keeps polling with waitUntil so the
 * main looper keeps turning. close shuts the activity down after each test that launched one.
 */
package im.bridge.app

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import im.bridge.BridgeLog
import im.bridge.MainActivity
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.TestServer.firstWithin
import im.bridge.database.ChatRepository
import im.bridge.database.markdownPreview
import im.bridge.database.MessageDeliveryStatus
import im.bridge.network.TestTls
import im.bridge.network.session.BridgeSessionManager
import im.bridge.service.BridgeConnectionService
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What Android hands MainActivity and the service: notifications, links, shares, the update check, the diagnostic log. */
@OptIn(ExperimentalCoroutinesApi::class) // getCompleted
@RunWith(RobolectricTestRunner::class)
class SystemEntryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by launch; it is only used after that call.
     */
    private lateinit var activity: ActivityController<MainActivity>
    // The activity is driven by hand: sent to the background and handed new intents as Android does.
    private val compose = AndroidComposeTestRule(RuleChain.emptyRuleChain()) { activity.get() }

    @get:Rule
    val rules = appRule(compose)

    /**
     * setup() creates, starts and resumes the activity; signUp then returns the new account's JID.
     */
    private fun launch(): String {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        return compose.signUp()
    }

    @After
    fun close() {
        // Tests that fail before launch have no activity to close.
        if (::activity.isInitialized) activity.close()
    }

    /** Runs [block] off the main thread (the app's looper keeps running while the test waits on it). */
    private fun <T> background(block: suspend () -> T) = CoroutineScope(Dispatchers.Default).async(start = UNDISPATCHED) { block() }

    @Test
    fun backgroundMessageIsNotifiedReadFromTheNotificationAndItsTapOrALinkOpensTheChat() {
        val me = launch()
        val peer = runBlocking { TestServer.signedIn("peer") }
        // The activity is paused and stopped, so the incoming message arrives while the app is in
        // the background.
        activity.pause().stop()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val sent = background { eventually(30_000) { peer.isOmemoAvailableFor(me) }; peer.sendMessage(me, "Ты тут?", "bg1") }
        // The notification shows the body's preview (markdownPreview, with its blanked patterns).
        val preview = markdownPreview("Ты тут?")
        // android.text is the notification's main text, which must equal the preview of the body.
        compose.waitUntil(30_000) { notifications.allNotifications.any { it.extras.getString("android.text") == preview } }
        assertTrue(sent.getCompleted())
        // single() also checks that only one notification was posted.
        val note = notifications.allNotifications.single()
        val repo = ChatRepository.attached!!
        val chat = repo.conversations.value.single { it.contactJid == peer.currentUserJid }

        // "Прочитано" starts the service with MARK_READ: read here, the read marker goes to the sender.
        val marker = background { peer.readReceipts.firstWithin(30_000) { it.second == "bg1" } }
        // The notification's one action is replayed as a service start with flags 0 and start id
        // 1.
        val service = Robolectric.buildService(BridgeConnectionService::class.java, shadowOf(note.actions.single().actionIntent).savedIntent)
            .create().startCommand(0, 1)
        compose.waitUntil(30_000) { marker.isCompleted }
        assertEquals(me, marker.getCompleted().first)
        assertEquals(MessageDeliveryStatus.READ, repo.getMessagesFlow(chat.id).value.single().status)
        // Reading from the notification must also remove it.
        assertTrue(notifications.allNotifications.none { it.extras.getString("android.text") == preview })
        service.destroy()

        // A tap on the notification brings the app back with that chat open.
        activity.newIntent(shadowOf(note.contentIntent).savedIntent).restart().resume()
        compose.waitUntil(15_000) { repo.activeConversationId == chat.id }
        // Back leaves the chat, which clears activeConversationId before the link is tried.
        compose.runOnUiThread { activity.get().onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil { repo.activeConversationId == null }
        // So does a bridge://chat/<id> link from another app, which the manifest routes to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bridge://chat/${chat.id}"))
        // The manifest must resolve the link to MainActivity before it is delivered.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        activity.newIntent(link)
        compose.waitUntil(15_000) { repo.activeConversationId == chat.id }
    }

    @Test
    fun textAndImagesSharedFromAnotherAppAreSentToTheChosenChat() {
        launch()
        val friend = runBlocking { TestServer.signedIn("friend") }
        // The list is filled from a Default-dispatcher thread and read on the test thread, so it
        // is synchronized.
        val got = java.util.Collections.synchronizedList(mutableListOf<String>())
        val watch = background { friend.incomingMessages.collect { got += it.body } }
        // The conversation has to exist before the share dialog can offer it.
        ChatRepository.attached!!.getOrCreateConversation(friend.currentUserJid)
        runBlocking { eventually(30_000) { BridgeSessionManager.xmppClient.isOmemoAvailableFor(friend.currentUserJid) } }
        // Another app's images, as its content provider serves them.
        val images = (1..3).map { n ->
            Uri.parse("content://other.app/photo$n.png").also {
                // Each image stream is a fixed four-byte start followed by 4,000 bytes of n, so
                // the three images differ.
                shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47) + ByteArray(4_000) { n.toByte() }))
            }
        }
        // One image together with a text, in a single ACTION_SEND.
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "Смотри, что нашёл").putExtra(Intent.EXTRA_STREAM, images[0])
        val sendMultiple = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(images.drop(1)))
        for ((intent, files) in listOf(send to 1, sendMultiple to 3)) {
            activity.newIntent(intent)
            compose.waitFor("Поделиться внутри Bridge IM")
            // The friend's JID is picked from the dialog's list of chats.
            compose.onNode(hasText(friend.currentUserJid) and hasAnyAncestor(isDialog())).performClick()
            compose.waitUntil(60_000) { got.count { it.startsWith("aesgcm://") } == files }
        }
        // The shared text must go out exactly once, not once per image.
        assertEquals(1, got.count { it == "Смотри, что нашёл" })
        watch.cancel()
    }

    @Test
    fun updatePromptShowsANewerVersionAndAcceptingHandsTheApkToTheInstaller() {
        // The same version is no update: AppUpdaterTest compares the versions.
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "https://updates.example:${server.address.port}"
        server.httpsConfigurator = HttpsConfigurator(TestTls.server)
        // Serves the update manifest, a 150,000-byte APK and 404 for anything else.
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/bridge-update.json" -> """{"versionName":"1.0.33-kmp","downloadUrl":"$base/app.apk","changelog":"Звонки стали чище"}""".toByteArray()
                "/app.apk" -> ByteArray(150_000) { it.toByte() }
                else -> null
            }
            // A length of -1 sends a response with no body.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { body?.let(it::write) }
        }
        server.start()
        // The app reads the update URL from this system property; it is cleared in finally.
        System.setProperty("bridge.updates.url", base)
        try {
            launch() // its XMPP connection is made before the update host's certificate is trusted
            TestTls.trustIt()
            compose.waitFor("Доступно обновление")
            assertTrue(compose.shows("Bridge KMP v1.0.33") && compose.shows("Звонки стали чище"))
            // Allowing package installs lets the download go on to hand over the APK.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.tap("Скачать и установить")
            // peek leaves the started activity on the queue, so the next line can take it and
            // check its type.
            compose.waitUntil(20_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        } finally {
            server.stop(0)
            System.clearProperty("bridge.updates.url")
            TestTls.restore()
        }
    }

    @Test
    fun diagnosticLogIsUploadedSealedAndItsLinkShownAndCopied() {
        launch()
        // Index 0 is the status row, which opens the network dialog that leads to the logs.
        compose.onAllNodesWithText("Подключено к серверу")[0].performClick()
        compose.onNodeWithText("📋 Логи", substring = true).performClick()
        compose.tap("📧 Отправить разработчику")
        compose.waitFor("✅ Лог отправлен разработчику")
        // The upload puts the log's URL on the clipboard.
        val url = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The URL must point at the test server and be shown on screen.
        assertTrue(url.startsWith("https://localhost:15281/") && compose.shows(url))
        // The file behind the link is the sealed log (DiagnosticLogSealerTest opens one), its size the one reported.
        val stored = runBlocking { BridgeSessionManager.xmppClient.downloadFile(url)!! }
        // The size is whole kilobytes plus one, e.g. 3,000 bytes gives 3000 / 1024 + 1 = 3 КБ.
        assertTrue(compose.shows("зашифрован, ${stored.size / 1024 + 1} КБ"))
        // The service message went out: the server, with no route to the diagnostics domain, bounces it,
        // and the app only logs the bounce.
        compose.waitUntil { "Message error from diag@bridge-diagnostics.example" in BridgeLog.getAllLogsText() }
    }
}
