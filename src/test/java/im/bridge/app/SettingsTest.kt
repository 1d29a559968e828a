/*
 * Drives MainActivity's settings screen from a saved session, without signing up. startSignedIn
 * stores credentials with an empty password and recreates the activity, so it starts signed in;
 * openSettings waits for the main screen and opens Settings from the menu. The tests check the
 * result both on screen and in a fresh SettingsRepository over the platform storage: theme kept
 * across a restart, nickname and status saved, the bridge status card shown against a local relay,
 * and log-out.
 */
package im.bridge.app

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import im.bridge.MainActivity
import im.bridge.TestServer
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.TestTls
import im.bridge.stubs.BridgeRelay
import im.bridge.ui.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h820dp")
class SettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = appRule(compose)

    /**
     * A new repository on each access reads whatever storage holds at that moment.
     */
    private val settings get() = SettingsRepository(PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>()))

    /**
     * A saved session without a password: the app starts again signed in and does not connect, so
     * no sign-in coroutine of the screen waits on the network.
     */
    private fun startSignedIn(host: String = TestServer.HOST, port: Int = TestServer.PORT) {
        settings.saveCredentials("settings@localhost", "", host, port)
        // The activity is recreated so that it reads the credentials just saved.
        compose.activityRule.scenario.recreate()
    }

    private fun openSettings() {
        // "Архив" shows that the main screen is up before the menu is used.
        compose.waitFor("Архив")
        // The menu's description is in English, unlike the Russian UI text elsewhere.
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.tap("Settings")
    }

    @Test
    fun themeIsKeptAfterARestart() {
        startSignedIn()
        openSettings()
        compose.tap(ThemeMode.NIGHT.title)
        // Recreating the activity checks that the choice comes back from storage, not from memory.
        compose.activityRule.scenario.recreate()
        openSettings()
        compose.onNodeWithText(ThemeMode.NIGHT.title).assertIsSelected()
    }

    @Test
    fun nicknameAndStatusAreSet() {
        startSignedIn()
        openSettings()
        // Each field is found by its label text and its content replaced.
        compose.onNodeWithText("Имя").performTextReplacement("Neo")
        compose.onNodeWithText("Статус").performTextReplacement("Занят")
        compose.tap("Сохранить профиль")
        // A non-editable node showing Neo proves that the profile display updated, not just the
        // field.
        compose.onNode(hasText("Neo") and !hasSetTextAction()).assertExists()
        assertEquals("Neo" to "Занят", settings.loadUserNickname() to settings.loadUserStatusText())
    }

    @Test
    fun bridgeTurnedOnShowsItsStatusCard() {
        // The test certificate is trusted for the relay's TLS; finally restores the previous trust
        // even when the test fails.
        TestTls.trustIt()
        try {
            // use closes the relay when the block ends.
            BridgeRelay(TestTls.server).use { relay ->
                // The relay is the saved server; the bridge is off.
                startSignedIn("127.0.0.1", relay.port)
                openSettings()
                compose.tap("🛡️ Мост и прокси")
                compose.tap("Анти-DPI Мост")
                // The bridge has up to 15 s to report itself active.
                compose.waitFor("Активен (HTTPS BOSH TLS 1.3)", 15_000)
            }
        } finally {
            TestTls.restore()
        }
    }

    @Test
    fun logOutReturnsToSignIn() {
        startSignedIn()
        openSettings()
        compose.tap("Выйти из аккаунта")
        compose.waitFor("Добро пожаловать в Bridge")
        // Logging out must also clear the saved session.
        assertFalse(settings.isLoggedIn())
    }
}
