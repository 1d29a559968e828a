/*
 * Sub-screens that BridgeSettingsWrapper shows in its body. BypassSettings changes the connection
 * only by sending copies of the config it was given to onConfigChange, so the screen updates only
 * once the caller passes the new config back. It also collects the transport byte counters and the
 * AntiDpiSniManager flows, and writes SNI choices straight to the settings repository.
 * CustomProxySettings keeps a local draft of the proxy fields and builds the config to save or
 * ping from it. NotificationSettings toggles booleans in the chat repository's storage.
 * StorageSettings measures disk use once on the IO dispatcher, and AboutSettings only hands data
 * to shared content.
 */
package im.bridge.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatRepository
import im.bridge.database.NotificationPrefs
import im.bridge.database.SettingsRepository
import im.bridge.getAppVersionName
import im.bridge.network.antidpi.AntiDpiSniManager
import im.bridge.network.proxy.BridgeKeyLink
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.StorageUsage
import im.bridge.platform.measureStorageUsage
import im.bridge.ui.AboutAppConnectionInfoContent
import im.bridge.ui.AboutAppInfoCardContent
import im.bridge.ui.BypassOutlinedButtonLabel
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ErrorRed
import im.bridge.ui.ProxyKeyHintText
import im.bridge.ui.ProxyStatusCard
import im.bridge.ui.ProxyTitleText
import im.bridge.ui.StorageDataInfoCard
import im.bridge.ui.bridgeButtonColors
import im.bridge.ui.mutedText
import im.bridge.ui.pingCustomProxy
import im.bridge.ui.probeAntiDpiSni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Мост и прокси: мост вкл/выкл с карточкой состояния, режим, ключ моста, свой прокси с пингом
 * и маскировка SNI. Настройки соединения меняются только через [onConfigChange].
 */
@Composable
internal fun BypassSettings(
    theme: ColorThemeConfig,
    connectionConfig: ServerConnectionConfig,
    carrierState: CarrierState,
    xmppClient: XmppClient,
    settingsRepository: SettingsRepository?,
    mediaPicker: PlatformMediaPicker,
    onConfigChange: (ServerConnectionConfig) -> Unit,
) {
    // This scope belongs to this composition, so a probe launched from it is cancelled when the
    // sub-screen closes.
    val scope = rememberCoroutineScope()
    // The byte counters are collected as state so the status card redraws as traffic flows.
    val sent by xmppClient.transport.bytesUp.collectAsState()
    val received by xmppClient.transport.bytesDown.collectAsState()
    // Keeps a copy of the config in a MutableState, reset whenever the config changes. Only the
    // key field's hint label uses it.
    val configState = remember(connectionConfig) { mutableStateOf(connectionConfig) }
    val bridgeLink = "bridge-proxy://${connectionConfig.serverHost}:${connectionConfig.serverPort}/${connectionConfig.bridgeKey}"

    SettingsCard(theme, "Мост") {
        ProxyTitleText(theme)()
        // The switch and the mode choices each copy the current config. A change to one therefore
        // keeps every other field, including the other setting.
        SettingsSwitch(theme, "Анти-DPI Мост", connectionConfig.isProxyEnabled) {
            onConfigChange(connectionConfig.copy(isProxyEnabled = it))
        }
        // The label when is an expression, so it must cover every ProxyMode entry. The bridge
        // option shows the current host.
        ProxyMode.entries.forEach { mode ->
            SettingsChoice(
                theme,
                when (mode) {
                    ProxyMode.BRIDGE_DEFAULT -> "Мост (${connectionConfig.serverHost})"
                    ProxyMode.CUSTOM_PROXY -> "Свой прокси"
                    ProxyMode.DIRECT -> "Прямое подключение"
                },
                connectionConfig.proxyMode == mode
            ) { onConfigChange(connectionConfig.copy(proxyMode = mode)) }
        }
    }

    // The status card shows only while the bridge is enabled.
    if (connectionConfig.isProxyEnabled) {
        ProxyStatusCard(
            host = connectionConfig.serverHost,
            state = carrierState,
            sent = sent,
            received = received,
            onReconnectClick = {
                // The session is opened again with the saved account, as the connection service does.
                settingsRepository?.let {
                    // The reconnect runs only when a settings repository exists, because the
                    // password comes from it. With a null repository, the tap does nothing.
                    xmppClient.connect(connectionConfig.userJid, it.loadPassword(), connectionConfig.serverHost, connectionConfig.serverPort)
                }
            },
            onShareClick = { mediaPicker.shareText(bridgeLink, "Ссылка моста") }
        )
    }

    // The key draft and its error are not keyed on the config. The text survives config changes
    // until a key is applied.
    var keyInput by remember { mutableStateOf("") }
    var keyError by remember { mutableStateOf("") }
    SettingsCard(theme, "Ключ моста") {
        OutlinedTextField(
            value = keyInput,
            onValueChange = { keyInput = it; keyError = "" },
            // Called, not passed: a class typed as a composable function is not a Compose lambda at run time.
            label = { ProxyKeyHintText(configState)() },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        if (keyError.isNotEmpty()) Text(keyError, color = ErrorRed, fontSize = 12.sp)
        // Only the second part of the parsed pair is used. When parsing fails, the input stays for
        // correction and an error appears, which the next keystroke clears. When it succeeds, the
        // key is sent in a config copy and the field is emptied.
        Button(
            onClick = {
                val key = BridgeKeyLink.parse(keyInput)?.second
                if (key == null) {
                    keyError = "Это не ссылка моста"
                } else {
                    onConfigChange(connectionConfig.copy(bridgeKey = key))
                    keyInput = ""
                }
            },
            colors = bridgeButtonColors(theme)
        ) { Text("Применить ключ") }
    }

    if (connectionConfig.proxyMode == ProxyMode.CUSTOM_PROXY) {
        CustomProxySettings(theme, connectionConfig, onConfigChange)
    }

    // SNI state lives in AntiDpiSniManager flows. The toggle below sets the flow first and then
    // persists the value, only if a repository exists.
    val antiDpiEnabled by AntiDpiSniManager.isAntiDpiEnabled.collectAsState()
    val activeSni by AntiDpiSniManager.currentSni.collectAsState()
    val isProbing = remember { mutableStateOf(false) }
    val probeResult = remember { mutableStateOf("") }
    SettingsCard(theme, "Маскировка SNI") {
        SettingsSwitch(theme, "Анти-DPI маскировка", antiDpiEnabled) {
            AntiDpiSniManager.isAntiDpiEnabled.value = it
            settingsRepository?.saveIsAntiDpiEnabled(it)
        }
        Row(
            Modifier.fillMaxWidth().clickable {
                // rotateToNextSni's result is what gets saved, and the label above updates through
                // the currentSni flow.
                settingsRepository?.saveSelectedSni(AntiDpiSniManager.rotateToNextSni())
            }.padding(vertical = 4.dp)
        ) {
            Text("🛡️ Маскировка: $activeSni", color = theme.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text("Сменить ›", color = theme.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // isProbing is set before launching, so the button disables on the same tap. The probe is
        // handed both states and a saver for the SNI it picks.
        OutlinedButton(
            onClick = {
                isProbing.value = true
                scope.launch { probeAntiDpiSni({ settingsRepository?.saveSelectedSni(it) }, isProbing, probeResult) }
            },
            enabled = !isProbing.value
        ) { BypassOutlinedButtonLabel(isProbing) }
        if (probeResult.value.isNotEmpty()) Text(probeResult.value, color = theme.mutedText, fontSize = 12.sp)
    }
}

/** Свой SOCKS5/HTTP-прокси: поля, сохранение и TCP-пинг. */
@Composable
private fun CustomProxySettings(
    theme: ColorThemeConfig,
    connectionConfig: ServerConnectionConfig,
    onConfigChange: (ServerConnectionConfig) -> Unit,
) {
    // The drafts are seeded once from the saved proxy and use remember without a key, so they keep
    // typed text even when the config changes.
    val scope = rememberCoroutineScope()
    val proxy = connectionConfig.customProxy
    var host by remember { mutableStateOf(proxy.host) }
    var port by remember { mutableStateOf(proxy.port.toString()) }
    var type by remember { mutableStateOf(proxy.type) }
    var user by remember { mutableStateOf(proxy.username) }
    var secret by remember { mutableStateOf(proxy.secret) }
    val pingStatus = remember { mutableStateOf("") }
    SettingsCard(theme, "Свой прокси") {
        // The ProxyType entry names are shown as they are, as the labels.
        ProxyType.entries.forEach { t -> SettingsChoice(theme, t.name, type == t) { type = t } }
        OutlinedTextField(host, { host = it }, label = { Text("Хост прокси") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            port, { port = it }, label = { Text("Порт прокси") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        OutlinedTextField(user, { user = it }, label = { Text("Имя пользователя") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            secret, { secret = it }, label = { Text("Пароль / секрет") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation()
        )
        // An unparsable port keeps the saved one, as in the sign-in screen's proxy dialog.
        val edited = proxy.copy(
            host = host.trim().ifBlank { proxy.host },
            port = port.toIntOrNull() ?: proxy.port,
            type = type,
            username = user,
            secret = secret,
            isEnabled = true
        )
        // Both buttons use the edited draft, not the saved proxy. For example, a host of "  "
        // keeps the saved host, a port of "80a" keeps the saved port, and the result is always
        // marked enabled. The check also receives onConfigChange and the current config.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onConfigChange(connectionConfig.copy(customProxy = edited)) }, colors = bridgeButtonColors(theme)) {
                Text("Сохранить")
            }
            OutlinedButton(onClick = { scope.launch { pingCustomProxy(edited, onConfigChange, connectionConfig, pingStatus) } }) {
                Text("Проверить")
            }
        }
        if (pingStatus.value.isNotEmpty()) Text(pingStatus.value, color = theme.mutedText, fontSize = 12.sp)
    }
}

/** Переключатели уведомлений в тех ключах, что читают ChatRepository и XmppMessageCollector. */
@Composable
internal fun NotificationSettings(theme: ColorThemeConfig, chatRepository: ChatRepository) {
    // The storage may be null. Each switch then starts on and changes only in this screen's
    // memory.
    val storage = chatRepository.storage
    SettingsCard(theme, "Уведомления") {
        // A key with no stored value reads as true, so every notification option defaults to on.
        listOf(
            NotificationPrefs.KEY_MESSAGES_ENABLED to "Уведомления о сообщениях",
            NotificationPrefs.KEY_SHOW_PREVIEW to "Показывать текст",
            NotificationPrefs.KEY_SHOW_SENDER to "Показывать отправителя",
            NotificationPrefs.KEY_SEND_TYPING to "Отправлять «печатает…»",
        ).forEach { (key, title) ->
            var checked by remember { mutableStateOf(storage?.getBoolean(key, true) ?: true) }
            // The local state changes first, so the switch moves even when the storage is null and
            // nothing is written.
            SettingsSwitch(theme, title, checked) {
                checked = it
                storage?.putBoolean(key, it)
            }
        }
    }
}

@Composable
internal fun StorageSettings(theme: ColorThemeConfig) {
    // The usage stays null until the measurement finishes, and the info card receives the state
    // holder itself.
    val usage = remember { mutableStateOf<StorageUsage?>(null) }
    // The Unit key runs the measurement once each time the screen enters composition, and the IO
    // dispatcher keeps it off the main thread.
    LaunchedEffect(Unit) { usage.value = withContext(Dispatchers.IO) { measureStorageUsage() } }
    SettingsCard(theme, "Данные на устройстве") { StorageDataInfoCard(theme, usage) }
}

@Composable
internal fun AboutSettings(theme: ColorThemeConfig, connectionConfig: ServerConnectionConfig) {
    // Shows the app version and the current connection config in two cards, read only.
    SettingsCard(theme, "Приложение") { AboutAppInfoCardContent(theme, getAppVersionName()) }
    SettingsCard(theme, "Подключение") { AboutAppConnectionInfoContent(theme, connectionConfig) }
}
