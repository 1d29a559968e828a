/*
 * Runs BridgeConnectionService under Robolectric against a local XMPP server. It checks that the
 * service reconnects after its session is taken over. It also checks that an incoming call
 * notifies and vibrates until the caller hangs up, while the service switches its foreground
 * notification. startSignedIn registers a fresh account and saves its credentials. It drops any
 * session of the shared BridgeSessionManager.xmppClient, then creates and starts the service and
 * waits until that client is connected as the new user. Because the client is a process-wide
 * object, stop disconnects it after every test.
 */
package im.bridge.service

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.TestServer
import im.bridge.TestServer.eventually
import im.bridge.app.endCallNotify
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.session.BridgeSessionManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.webrtc.AndroidWebRtcCallManager
import im.bridge.webrtc.CallType
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The background service alone (no activity), with a signed-in account saved, against the local prosody. */
@RunWith(RobolectricTestRunner::class)
class BridgeConnectionServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val client = BridgeSessionManager.xmppClient
    private lateinit var service: ServiceController<BridgeConnectionService>

    /** A new account saved as the sign-in screen leaves it; the service started as MainActivity starts it. */
    private fun startSignedIn(prefix: String): String = runBlocking {
        TestAndroidKeyStore.install()
        val user = TestServer.uniqueUser(prefix)
        // A new user for each call, so tests never share an account. getOrThrow fails the test if
        // registration fails.
        XmppClient().registerAccount(user, "pw-$user", TestServer.HOST, TestServer.HOST, TestServer.PORT).getOrThrow()
        SettingsRepository(PlatformSettingsStorage(app)).saveCredentials("$user@localhost", "pw-$user", TestServer.HOST, TestServer.PORT)
        // Disconnecting first means the CONNECTED status awaited below can only come from the
        // session the service opens.
        client.disconnect()
        // The first start command carries start id 1. The call test later delivers ids 2 and 3.
        service = Robolectric.buildService(BridgeConnectionService::class.java).create().startCommand(0, 1)
        // Checking the jid as well keeps a connection left from another account from passing.
        eventually(30_000) { client.connectionStatus.value == XmppConnectionStatus.CONNECTED && client.currentUserJid == "$user@localhost" }
        "$user@localhost"
    }

    @After
    fun stop() {
        // service is lateinit and is only set once startSignedIn gets that far. The check avoids
        // an exception when setup failed earlier.
        if (::service.isInitialized) service.destroy()
        client.disconnect()
    }

    @Test
    fun serviceReconnectsAfterTheServerDropsTheSession() = runBlocking {
        val jid = startSignedIn("drop")
        // Synchronised because the collector appends on a Default-dispatcher thread while
        // eventually reads on the test thread. Keeping every status means a brief ERROR is still
        // seen after the value has moved on.
        val statuses = Collections.synchronizedList(mutableListOf<XmppConnectionStatus>())
        val watch = launch(Dispatchers.Default) { client.connectionStatus.collect { statuses += it } }
        // The same account and resource signs in elsewhere: the server closes this session (conflict).
        val other = XmppClient()
        // Same jid and password as the service's account: the password is pw- followed by the
        // local part.
        assertTrue(other.login(jid, "pw-${jid.substringBefore("@")}", TestServer.HOST, TestServer.PORT))
        // Both must hold: the old session has failed (ERROR seen) and a session is up again. Being
        // connected alone could be the old session.
        eventually(30_000) { XmppConnectionStatus.ERROR in statuses && client.connectionStatus.value == XmppConnectionStatus.CONNECTED }
        watch.cancel()
        // The service's new session has replaced the other one in turn.
        eventually { other.connectionStatus.value != XmppConnectionStatus.CONNECTED }
        assertTrue(client.pingNow())
    }

    @Test
    fun incomingCallRingsInTheBackgroundUntilTheCallerHangsUp() = runBlocking {
        val jid = startSignedIn("callee")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        // The caller's app: its call manager makes the offer, its client sends it as Jingle.
        val caller = TestServer.signedIn("caller")
        val calls = AndroidWebRtcCallManager(app)
        val sid = "call_${System.currentTimeMillis()}"
        // The caller's local SDP goes out as a Jingle initiate under a fixed sid, so endCallNotify
        // can later name the same session.
        calls.onLocalSdpCallback = { sdp, _ -> runBlocking { caller.sendJingleInitiate(jid, false, sdp, sid) } }
        calls.startCall(jid, "callee", CallType.AUDIO, true)
        // The ringing notification is recognised by its title, which equals the caller's nick.
        eventually { notifications.allNotifications.any { it.extras.getString("android.title") == caller.ownNick } }
        // Runs the work queued on the main looper before the vibrator is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vibrator.isVibrating)

        calls.endCall()
        // The caller sends the end for the same sid. The notification must then disappear and the
        // vibration be cancelled.
        endCallNotify(caller, jid, sid)
        eventually { notifications.allNotifications.none { it.extras.getString("android.title") == caller.ownNick } }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vibrator.isCancelled)

        // The call manager's start and end switch this service's foreground notification (and type).
        val started = shadowOf(app).nextStartedService
        assertEquals(BridgeConnectionService.ACTION_START_CALL, started.action)
        // The shadow only records the start. The intent is delivered to the service by hand, with
        // the next start id, so the service acts on it.
        service.withIntent(started).startCommand(0, 2)
        assertEquals("Активный голосовой/видеовызов · Микрофон активен", foregroundText())
        val ended = shadowOf(app).nextStartedService
        assertEquals(BridgeConnectionService.ACTION_END_CALL, ended.action)
        service.withIntent(ended).startCommand(0, 3)
        assertEquals("На связи · Приём звонков и сообщений", foregroundText())
    }

    /**
     * The android.text extra of the notification last passed to startForeground.
     */
    private fun foregroundText() = shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text")
}
