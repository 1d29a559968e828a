package im.bridge.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import im.bridge.TestAndroidKeyStore
import im.bridge.TestServer
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.session.BridgeSessionManager
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

typealias AppCompose = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * MainActivity under Robolectric against the local prosody: before it starts, the saved server is
 * TestServer's with the bridge off and no account is signed in.
 */
fun appRule(compose: AppCompose): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        TestAndroidKeyStore.install()
        val settings = SettingsRepository(PlatformSettingsStorage(ApplicationProvider.getApplicationContext()))
        settings.logout()
        settings.saveConnectionConfig(ServerConnectionConfig(serverHost = TestServer.HOST, serverPort = TestServer.PORT, isProxyEnabled = false))
        BridgeSessionManager.xmppClient.disconnect()
    }
}).around(compose)

fun AppCompose.shows(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AppCompose.waitFor(text: String, timeoutMs: Long = 30_000) = waitUntil(timeoutMs) { shows(text) }

fun AppCompose.tap(text: String) {
    val node = onNodeWithText(text)
    runCatching { node.performScrollTo() } // only inside a scrolling column
    node.performClick()
}

/** Fills the sign-in form (the confirmation too on the registration tab) and submits it with [button]. */
fun AppCompose.submitAuth(jid: String, password: String, button: String) {
    val fields = onAllNodes(hasSetTextAction())
    for (i in 0 until fields.fetchSemanticsNodes().size) {
        fields[i].performScrollTo().performTextClearance()
        fields[i].performTextInput(if (i == 0) jid else password)
    }
    tap(button)
}

/** Registers a new account through the sign-in screen and waits for the chat list. */
fun AppCompose.signUp(user: String = TestServer.uniqueUser("app")): String {
    submitAuth("$user@${TestServer.HOST}", "pw-$user", "Зарегистрироваться")
    waitFor("Архив")
    return "$user@${TestServer.HOST}"
}
