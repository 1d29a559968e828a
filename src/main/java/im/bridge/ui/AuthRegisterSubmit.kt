package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.database.SettingsRepository
import im.bridge.network.xmpp.XmppClient

suspend fun AuthRegisterSubmit(
    xmppClient: XmppClient,
    username: String,
    domain: String,
    port: Int,
    settingsRepository: SettingsRepository?,
    fullJid: String,
    onAuthenticated: (String) -> Unit,
    selectedTab: MutableState<Int>,
    passwordInput: MutableState<String>,
    serverHostInput: MutableState<String>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
) {
            // Tab 0 registers first; any other index logs in directly. On tab 0, credentials are
            // saved only after registration succeeds. The user is let in only once the login
            // succeeds; otherwise the form shows an error.
            if (selectedTab.value == 0) { // Register new account
                val result = xmppClient.registerAccount(username, passwordInput.value, domain, serverHostInput.value, port)
                if (result.isSuccess) {
                    settingsRepository?.saveCredentials(fullJid, passwordInput.value, serverHostInput.value, port)
                    if (xmppClient.login(fullJid, passwordInput.value, serverHostInput.value, port)) {
                        onAuthenticated(fullJid)
                    } else {
                        errorMessage.value = "Ошибка подключения"
                    }
                } else {
                    // The user stays on the form. A fixed fallback text covers exceptions that
                    // carry no message.
                    errorMessage.value = result.exceptionOrNull()?.message ?: "Не удалось создать аккаунт"
                }
            } else {
                // Log in existing account; credentials are kept only for a login that succeeded
                if (xmppClient.login(fullJid, passwordInput.value, serverHostInput.value, port)) {
                    settingsRepository?.saveCredentials(fullJid, passwordInput.value, serverHostInput.value, port)
                    onAuthenticated(fullJid)
                } else {
                    errorMessage.value = "Неверный логин или пароль"
                }
            }
            // Reached on both success and failure, so the button label comes back in either case.
            isLoading.value = false
}
