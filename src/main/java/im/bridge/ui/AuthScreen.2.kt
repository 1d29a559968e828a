package im.bridge.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readMode(state: MutableState<Int>): Int = state.value

fun writeMode(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLogin(login: MutableState<String>): String = login.value

private fun writeLogin(login: MutableState<String>, value: String) { login.value = value }

fun readPassword(password: MutableState<String>): String = password.value

private fun writePassword(password: MutableState<String>, value: String) { password.value = value }

private fun readPasswordConfirm(confirm: MutableState<String>): String = confirm.value

private fun writePasswordConfirm(confirm: MutableState<String>, value: String) { confirm.value = value }

fun readBool(state: MutableState<Boolean>): Boolean = state.value

fun writeBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readServerConfig(state: MutableState<ServerConnectionConfig>): ServerConnectionConfig = state.value

fun writeServerConfig(state: MutableState<ServerConnectionConfig>, value: ServerConnectionConfig) { state.value = value }

fun readServerAddress(state: MutableState<String>): String = state.value

fun writeServerAddress(state: MutableState<String>, value: String) { state.value = value }

fun readPort(state: MutableState<String>): String = state.value

fun writePort(state: MutableState<String>, value: String) { state.value = value }

private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readProxyMode(state: MutableState<ProxyMode>): ProxyMode = state.value

fun writeProxyMode(state: MutableState<ProxyMode>, value: ProxyMode) { state.value = value }

fun readProxyHost(state: MutableState<String>): String = state.value

fun writeProxyHost(state: MutableState<String>, value: String) { state.value = value }

fun readProxyPort(state: MutableState<String>): String = state.value

fun writeProxyPort(state: MutableState<String>, value: String) { state.value = value }

fun readProxyType(state: MutableState<ProxyType>): ProxyType = state.value

fun writeProxyType(state: MutableState<ProxyType>, value: ProxyType) { state.value = value }

fun readProxyUser(state: MutableState<String>): String = state.value

fun writeProxyUser(state: MutableState<String>, value: String) { state.value = value }

fun readProxyPassword(state: MutableState<String>): String = state.value

fun writeProxyPassword(state: MutableState<String>, value: String) { state.value = value }

fun readProxyPath(state: MutableState<String>): String = state.value

fun writeProxyPath(state: MutableState<String>, value: String) { state.value = value }

fun readProxyRealm(state: MutableState<String>): String = state.value

fun writeProxyRealm(state: MutableState<String>, value: String) { state.value = value }

fun readToggle(state: MutableState<Boolean>): Boolean = state.value

fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readError(state: MutableState<String?>): String? = state.value

fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

private fun readStatus(state: MutableState<String>): String = state.value

private fun writeStatus(state: MutableState<String>, value: String) { state.value = value }

fun readStateFlag(state: State<Boolean>): Boolean = state.value

private fun readCarrierState(state: androidx.compose.runtime.State<CarrierState>): CarrierState = state.value

fun readStatusLabel(state: androidx.compose.runtime.State<String>): String = state.value

// Appends the default domain when the login has no "@".
private fun fullJid(defaultDomain: String, login: MutableState<String>): String {
    val l = readLogin(login).trim()
    return if (l.contains("@")) l else "$l@$defaultDomain"
}

/**
 * Takes everything after the first "@". "bob@" and "bob@ " both fall back to the default domain.
 */
private fun domain(defaultDomain: String, login: MutableState<String>): String = fullJid(defaultDomain, login).substringAfter("@").trim().ifBlank { defaultDomain }

// Replaces any domain part of the login with the given suffix.
private fun appendSuffix(suffix: String, login: MutableState<String>) { writeLogin(login, (if (readLogin(login).contains("@")) readLogin(login).substringBefore("@") else readLogin(login)) + suffix) }

/**
 * Runs only with a non-empty password and when not already busy, so a repeated keyboard action
 * cannot start a second connection. Otherwise it returns silently without setting an error.
 */
private fun clearFocusAndSubmit(focusManager: FocusManager, scope: CoroutineScope, password: MutableState<String>, busy: MutableState<Boolean>, defaultDomain: String, login: MutableState<String>, port: MutableState<String>, error: MutableState<String?>, repository: SettingsRepository, client: XmppClient, onReadyToConnect: (String) -> Unit, status: MutableState<String>, keyboardScope: KeyboardActionScope) {
    focusManager.clearFocus()
    if (readPassword(password).isNotEmpty() && !readBusy(busy)) {
        val fullJid = fullJid(defaultDomain, login)
        domain(defaultDomain, login)
        val user = fullJid.substringBefore("@")
        // An empty or non-numeric port field falls back to 443. No range check is made here.
        val portNum = readPort(port).toIntOrNull() ?: 443
        if (user.isNotEmpty()) {
            writeBusy(busy, true)
            writeError(error, null)
            scope.launch {
                val ttProxy = repository.getLoggingProxyPort()
                writeStatus(status, if (ttProxy > 0) "Подключение через Tor..." else "Подключение...")
                try {
                    val pass = readPassword(password)
                    // The host is the part after "@" cut at ":", so "alice@host:5222" connects to
                    // "host". The port always comes from the port field, never from the login.
                    val ok = client.login(fullJid, pass, fullJid.substringAfter("@").substringBefore(":"), portNum)
                    if (ok) { writeStatus(status, "Синхронизация...")
                        // The callback runs before busy is cleared. If it throws, the catch below
                        // puts the message in the status and clears busy.
                        onReadyToConnect(fullJid); writeBusy(busy, false) }
                    else { writeStatus(status, "Не удалось подключиться"); writeBusy(busy, false) }
                } catch (e: Exception) { writeStatus(status, e.message ?: "Ошибка"); writeBusy(busy, false) }
            }
        }
    }
}

private fun validateAndSubmit(
    scope: CoroutineScope,
    defaultDomain: String,
    login: MutableState<String>,
    port: MutableState<String>,
    error: MutableState<String?>,
    password: MutableState<String>,
    mode: MutableState<Int>,
    confirmPassword: MutableState<String>,
    busy: MutableState<Boolean>,
    client: XmppClient,
    repository: SettingsRepository,
    onLoginSuccess: (String) -> Unit,
    status: MutableState<String>
) {
    val fullJid = fullJid(defaultDomain, login)
    val dom = domain(defaultDomain, login)
    val user = fullJid.substringBefore("@")
    val portNum = readPort(port).toIntOrNull() ?: 443
    // A login such as "@host" leaves an empty user part and is rejected here.
    if (user.length < 1) { writeError(error, "Введите логин"); return }
    if (readPassword(password).isEmpty()) { writeError(error, "Введите пароль"); return }
    // Mode 0 is registration, where the confirmation has to match.
    if (readMode(mode) == 0 && readPassword(password) != readPasswordConfirm(confirmPassword)) { writeError(error, "Пароли не совпадают"); return }
    // The checks above return before busy is set, so a failed check leaves the form usable. Busy
    // is cleared only in the finally block.
    writeBusy(busy, true)
    writeError(error, null)
    scope.launch {
        writeStatus(status, "Подключение...")
        try {
            // Drops any ":port" suffix from the domain, so "host:5222" gives "host".
            val serverDomain = dom.substringBefore(":")
            // A positive port only changes the status text here. Nothing else in this method uses
            // it.
            val proxyPort = repository.getLoggingProxyPort()
            val useOrbot = proxyPort > 0
            if (useOrbot) { writeStatus(status, "Подключение через Tor...") }
            val pass = readPassword(password)
            // Registration sends only the user part and the server. Login sends the full JID.
            val ok = if (readMode(mode) == 0) client.register(user, pass, serverDomain, portNum)
                     else client.login(fullJid, pass, serverDomain, portNum)
            // Returning from the launch block still runs the finally block, so busy is cleared on
            // this path too.
            if (!ok) { writeError(error, "Не удалось подключиться"); return@launch }
            writeStatus(status, "Синхронизация...")
            onLoginSuccess(fullJid)
        } catch (e: Exception) { writeError(error, e.message ?: "Ошибка регистрации") }
        finally { writeBusy(busy, false) }
    }
}
