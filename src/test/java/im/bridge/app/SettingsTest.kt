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

    private val settings get() = SettingsRepository(PlatformSettingsStorage(ApplicationProvider.getApplicationContext<Context>()))

    private fun openSettings() {
        compose.waitFor("Архив")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.tap("Settings")
    }

    @Test
    fun themeIsKeptAfterARestart() {
        compose.signUp()
        openSettings()
        compose.tap(ThemeMode.NIGHT.title)
        compose.activityRule.scenario.recreate()
        openSettings()
        compose.onNodeWithText(ThemeMode.NIGHT.title).assertIsSelected()
    }

    @Test
    fun nicknameAndStatusAreSet() {
        compose.signUp()
        openSettings()
        compose.onNodeWithText("Имя").performTextReplacement("Neo")
        compose.onNodeWithText("Статус").performTextReplacement("Занят")
        compose.tap("Сохранить профиль")
        compose.onNode(hasText("Neo") and !hasSetTextAction()).assertExists()
        assertEquals("Neo" to "Занят", settings.loadUserNickname() to settings.loadUserStatusText())
    }

    @Test
    fun bridgeTurnedOnShowsItsStatusCard() {
        TestTls.trustIt()
        try {
            BridgeRelay(TestTls.server).use { relay ->
                // Signed in with the relay as the server and the bridge off; no password, so the
                // restarted app does not connect the XMPP session (whose TLS would keep this trust).
                settings.saveCredentials("bridge@localhost", "", "127.0.0.1", relay.port)
                compose.activityRule.scenario.recreate()
                openSettings()
                compose.tap("🛡️ Мост и прокси")
                compose.tap("Анти-DPI Мост")
                compose.waitFor("Активен (HTTPS BOSH TLS 1.3)", 15_000)
            }
        } finally {
            TestTls.restore()
        }
    }

    @Test
    fun logOutReturnsToSignIn() {
        compose.signUp()
        openSettings()
        compose.tap("Выйти из аккаунта")
        compose.waitFor("Добро пожаловать в Bridge")
        assertFalse(settings.isLoggedIn())
    }
}
