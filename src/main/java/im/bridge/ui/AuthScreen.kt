/*
 * Draws a Compose sign-in screen that either registers a new XMPP account or logs into an existing
 * one, together with a card and dialog for the anti-DPI bridge and custom proxy settings. The form
 * state lives in remembered variables seeded once from the stored connection config. The proxy
 * switch and server field feed proxyManager through an effect, and the dialog's Save writes a new
 * config and reapplies the proxy. Submitting, from the button or the password field's Done key,
 * builds a full JID, stores host and port, calls register or login, and on success stores
 * credentials and hands the JID to onAuthenticated. Below the composable, small read/write
 * wrappers around state holders back two standalone submit routines that take every piece of state
 * as a parameter and report progress through a status string.
 */
package im.bridge.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.SettingsRepository
import im.bridge.network.antidpi.AntiDpiSniManager
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ProxyMode
import im.bridge.network.proxy.ProxyType
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * settingsRepository and proxyManager may be null. With no repository nothing is loaded or saved
 * and a default ServerConnectionConfig is used. With no proxy manager every proxy call is skipped.
 * onAuthenticated receives the full JID only after register or login reports success.
 */
@Composable
fun AuthScreen(
    xmppClient: XmppClient,
    settingsRepository: SettingsRepository?,
    proxyManager: WebProxyManager? = null,
    onAuthenticated: (String) -> Unit,
    themeConfig: ColorThemeConfig
) {
    // Coroutines for the register and login attempts run in this scope, so Compose cancels them if
    // the screen leaves composition mid-request.
    val scope = rememberCoroutineScope()
    // Read as state so the tab default, the Registration tab's enabled flag and the info banner
    // all recompose when the client's answer changes.
    val registrationSupported by xmppClient.isRegistrationSupported().collectAsState()

    // Вкладка 0 — регистрация, 1 — вход
    var selectedTab by remember { mutableStateOf(if (!registrationSupported) 1 else 0) }
    // A server that stops offering registration moves the form to the login tab.
    LaunchedEffect(registrationSupported) { if (!registrationSupported) selectedTab = 1 }
    // Login, password and confirmation are plain remember state. They survive recomposition but
    // start empty again when the composable is recreated.
    var login by remember { mutableStateOf("") }
    // Checked for blankness after trimming nothing, so a password of only spaces is rejected by
    // both submit paths.
    var password by remember { mutableStateOf("") }
    // Compared only on the registration tab, and only by the button path; the Done key path never
    // reads it.
    var confirmPassword by remember { mutableStateOf("") }
    // One flag drives both password fields, switching the visual transformation and the keyboard
    // type together.
    var passwordVisible by remember { mutableStateOf(false) }

    // Состояния серверных и сетевых настроек
    var connectionConfig by remember {
        // Loaded only on first composition. Afterwards it changes only when the proxy dialog
        // saves, so the "saved server" line in the dialog lags behind unsaved edits.
        mutableStateOf(settingsRepository?.loadConnectionConfig() ?: ServerConnectionConfig())
    }
    // A blank stored host is replaced by the default, for example "" becomes
    // "cloud.server.example". This text is the host passed to register/login and the key of the
    // bridge effect below.
    var editServer by remember { mutableStateOf(connectionConfig.serverHost.ifBlank { "cloud.server.example" }) }
    // Kept as text and parsed only when used. The submit paths fall back to 5222 and the dialog to
    // the stored port when it does not parse.
    var editPort by remember { mutableStateOf(connectionConfig.serverPort.toString()) }
    // Toggled by the "server parameters" row; it only controls the AnimatedVisibility block and
    // does not affect submission.
    var showAdvanced by remember { mutableStateOf(false) }
    // While true the proxy AlertDialog is composed; Save, Cancel and dismissal set it back to
    // false.
    var showProxyDialog by remember { mutableStateOf(false) }
    // Edit copy of the proxy mode. The card subtitle reads it directly, so an unsaved radio choice
    // is already reflected there.
    var editProxyMode by remember { mutableStateOf(connectionConfig.proxyMode) }
    // These edit copies are seeded once from the stored custom proxy and written back into the
    // config only by the dialog's Save.
    var editCustomHost by remember { mutableStateOf(connectionConfig.customProxy.host) }
    var editCustomPort by remember { mutableStateOf(connectionConfig.customProxy.port.toString()) }
    // Seeded from the stored config; nothing on this screen changes it, and Save writes it back as
    // is.
    var editCustomType by remember { mutableStateOf(connectionConfig.customProxy.type) }
    var editCustomUsername by remember { mutableStateOf(connectionConfig.customProxy.username) }
    var editCustomSecret by remember { mutableStateOf(connectionConfig.customProxy.secret) }
    // Raw "host:port" text; every change with a colon in it overwrites the host and port fields
    // below.
    var proxyLink by remember { mutableStateOf("") }
    // An empty string means no error; the message is cleared by any host edit or link edit.
    var proxyDialogError by remember { mutableStateOf("") }

    // Runs once on entry: if the stored config already has the proxy enabled, the proxy is applied
    // before the user touches anything.
    LaunchedEffect(Unit) {
        if (connectionConfig.isProxyEnabled) {
            proxyManager?.initializeAndApplyProxy()
        }
    }

    // Starts from the stored flag and follows the switch. Only the dialog's Save puts it into the
    // stored config; the submit paths store only host and port.
    var isProxyEnabled by remember { mutableStateOf(connectionConfig.isProxyEnabled) }
    (proxyManager?.carrierState ?: MutableStateFlow(CarrierState.CONNECTED)).collectAsState()
    // Comes from the shared AntiDpiSniManager flow, so a rotation made anywhere in the app updates
    // the card and the dialog here.
    val activeSni by AntiDpiSniManager.currentSni.collectAsState()

    // Re-launched whenever the switch or the server text changes, so typing "a", "ab", "abc" in
    // the server field makes three calls, each cancelling the previous effect's coroutine.
    LaunchedEffect(isProxyEnabled, editServer) {
        proxyManager?.setBridgeEnabled(isProxyEnabled, editServer)
    }

    // Disables the submit button, swaps its label for a spinner, and makes the Done key path
    // return early.
    var isLoading by remember { mutableStateOf(false) }
    // Null hides the red banner. Typing in any credential field or switching tabs resets it to
    // null.
    var errorText by remember { mutableStateOf<String?>(null) }
    var pendingJid by remember { mutableStateOf<String?>(null) }

    // Перемещение фокуса между полями по клавише «Далее»
    val focusManager = LocalFocusManager.current
    // Attached to the password field; the login field's Next action moves focus here.
    val passwordFocus = remember { FocusRequester() }
    // Attached to the confirmation field, which exists only on the registration tab; the password
    // field shows Next only there.
    val confirmFocus = remember { FocusRequester() }

    val defaultDomain = "cloud.server.example"
    // Each chip replaces whatever domain the login has with its own suffix; the chip whose suffix
    // ends the login is highlighted.
    val presets = listOf("@cloud.server.example", "@server.example", "@jabber.ru")

    // Keeps the form scrollable, which matters once imePadding shrinks the visible area.
    val scrollState = rememberScrollState()

    // imePadding shrinks the box by the keyboard height, and the scrolling column inside lets the
    // lower fields and the button still be reached.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(themeConfig.background)
            .imePadding()
    ) {
        // All content, including the card, tabs, fields and button, sits in one vertically
        // scrolling column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))

            // Логотип Bridge
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(themeConfig.accent.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                // The logo reuses the same shield drawing as the bridge card, tinted with the
                // accent colour.
                WhatsAppShieldIcon(themeConfig.accent, Modifier.size(42.dp))
            }

            Spacer(modifier = Modifier.height(18.dp))
            // Static greeting and tagline; neither depends on state.
            Text(
                text = "Добро пожаловать в Bridge",
                color = themeConfig.text,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Свободный мессенджер с защитой от DPI и блокировок",
                color = themeConfig.text.copy(alpha = 0.65f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(18.dp))

            // Карточка анти-DPI моста
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isProxyEnabled) themeConfig.accent.copy(alpha = 0.08f) else themeConfig.surface)
                    .border(1.dp, if (isProxyEnabled) themeConfig.accent.copy(alpha = 0.35f) else themeConfig.text.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The card's background and border switch to accent tints while the bridge switch
                // is on, so the on/off state is visible at a glance.
                Column(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weighting the left group lets the status texts shrink and ellipsize
                        // while the switch keeps its full size.
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background((if (isProxyEnabled) themeConfig.accent else Color.Gray).copy(alpha = 0.15f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon turns gray while the bridge is off, matching the circle
                                // behind it.
                                WhatsAppShieldIcon(
                                    if (isProxyEnabled) themeConfig.accent else Color.Gray,
                                    Modifier.size(18.dp)
                                )
                            }
                            Spacer(modifier = Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "Анти-DPI Мост",
                                        color = themeConfig.text,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // Status label driven only by the local switch state, not by
                                    // any reply from proxyManager.
                                    Text(
                                        text = if (isProxyEnabled) "🟢 Активен" else "⚪ Выключен",
                                        color = if (isProxyEnabled) themeConfig.accent else themeConfig.text.copy(alpha = 0.5f),
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                                // Subtitle chosen by the edited mode. For CUSTOM_PROXY with host
                                // text "p" and port text "1080" it reads "Свой прокси (p:1080)",
                                // even before Save.
                                Text(
                                    text = when (editProxyMode) {
                                        // In bridge mode the subtitle names the server being
                                        // edited, so it changes as the server field is typed.
                                        ProxyMode.BRIDGE_DEFAULT -> "Bridge Мост ($editServer)"
                                        ProxyMode.CUSTOM_PROXY -> "Свой прокси ($editCustomHost:$editCustomPort)"
                                        ProxyMode.DIRECT -> "Прямое подключение"
                                    },
                                    color = if (isProxyEnabled) themeConfig.accent else themeConfig.text.copy(alpha = 0.6f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                        // Fixed gap between the text block and the switch.
                        Spacer(modifier = Modifier.width(8.dp))

                        // Переключатель Вкл/Выкл работы прокси
                        Switch(
                            checked = isProxyEnabled,
                            onCheckedChange = { isProxyEnabled = it },
                            colors = bridgeSwitchColors(themeConfig)
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // Thin dividers separate the status row, the SNI row and the settings row
                    // inside the card.
                    HorizontalDivider(thickness = 0.5.dp, color = themeConfig.text.copy(alpha = 0.08f))
                    Spacer(modifier = Modifier.height(8.dp))

                    // Домен маскировки (смена по нажатию)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .clickable {
                                // Advances the shared SNI choice; activeSni then recomposes the
                                // label below and the dialog line that shows it.
                                AntiDpiSniManager.rotateToNextSni()
                            }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The current masking domain is shown as is and ellipsized to one line
                        // when it is long.
                        Text(
                            text = "🛡️ Маскировка: $activeSni",
                            color = themeConfig.text.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Сменить ›",
                            color = themeConfig.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Spacer(modifier = Modifier.height(6.dp))
                    HorizontalDivider(thickness = 0.5.dp, color = themeConfig.text.copy(alpha = 0.08f))
                    Spacer(modifier = Modifier.height(6.dp))

                    // Переход к настройкам моста и прокси
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(6.dp))
                            .clickable {
                                // Only opens the dialog; the edit fields keep their current
                                // values.
                                showProxyDialog = true
                            }
                            .padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Row label for opening the bridge and proxy dialog; the trailing text is
                        // a visual cue only.
                        Text(
                            text = "⚙️ Настройки моста и прокси",
                            color = themeConfig.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Изменить ›",
                            color = themeConfig.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // The dialog sits inside the scrolling column but is composed as a separate window, so
            // its position does not depend on the scroll.
            if (showProxyDialog) {
                // Clicking outside or on Cancel just hides the dialog; edited fields are not
                // written anywhere in those cases.
                AlertDialog(
                    onDismissRequest = { showProxyDialog = false },
                    confirmButton = {
                        TextButton(onClick = {
                            if (editProxyMode == ProxyMode.CUSTOM_PROXY && editCustomHost.isBlank()) {
                                // Custom mode requires a non-blank host; the message appears at
                                // the bottom of the dialog.
                                proxyDialogError = "Укажите хост прокси"
                                // Returns from the Save click only, leaving the dialog open.
                                // Otherwise Save copies connectionConfig with the edits: port
                                // texts that fail to parse keep the stored values (port text "80a"
                                // keeps the old port), and the host is trimmed. The result
                                // replaces the local config, is stored, and the proxy is reapplied
                                // before the dialog closes.
                                return@TextButton
                            }
                            val updatedConfig = connectionConfig.copy(
                                serverHost = editServer,
                                serverPort = editPort.toIntOrNull() ?: connectionConfig.serverPort,
                                proxyMode = editProxyMode,
                                isProxyEnabled = isProxyEnabled,
                                customProxy = connectionConfig.customProxy.copy(
                                    host = editCustomHost.trim(),
                                    port = editCustomPort.toIntOrNull() ?: connectionConfig.customProxy.port,
                                    type = editCustomType,
                                    username = editCustomUsername,
                                    secret = editCustomSecret
                                )
                            )
                            connectionConfig = updatedConfig
                            settingsRepository?.saveConnectionConfig(updatedConfig)
                            proxyManager?.initializeAndApplyProxy()
                            proxyDialogError = ""
                            showProxyDialog = false
                        }) {
                            // Save uses the accent colour so it stands out from Cancel.
                            Text("Сохранить", color = themeConfig.accent, fontWeight = FontWeight.Bold)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showProxyDialog = false }) {
                            // Cancel only closes the dialog, like an outside tap.
                            Text("Отмена", color = themeConfig.text.copy(alpha = 0.7f))
                        }
                    },
                    title = {
                        Text("Настройки моста и прокси", color = themeConfig.text, fontWeight = FontWeight.Bold)
                    },
                    text = {
                        Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                            // Header for the list of proxy modes.
                            Text("Режим проксирования", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            // One row per ProxyMode constant. Both the row and its radio button
                            // set the edited mode, and the label is the raw enum name.
                            ProxyMode.values().forEach { mode ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable { editProxyMode = mode }.padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Selected when it matches the edited mode; the stored mode
                                    // changes only on Save.
                                    RadioButton(selected = editProxyMode == mode, onClick = { editProxyMode = mode }, colors = RadioButtonDefaults.colors(selectedColor = themeConfig.accent))
                                    Text(mode.name, color = themeConfig.text, fontSize = 10.sp)
                                }
                            }

                            // Custom proxy fields appear only in CUSTOM_PROXY mode, but their
                            // values are kept and saved whichever mode is chosen.
                            if (editProxyMode == ProxyMode.CUSTOM_PROXY) {
                                Spacer(Modifier.height(8.dp))
                                Text("Ссылка на прокси (хост:порт)", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // Shortcut input: text with a colon fills the host and port
                                // fields, so typing here overwrites earlier manual edits.
                                OutlinedTextField(
                                    value = proxyLink,
                                    onValueChange = { link ->
                                        proxyLink = link
                                        if (link.contains(":")) {
                                            // The split is at the first colon. "h:1080" gives host
                                            // "h" and port "1080", while "a:b:c" gives host "a"
                                            // and port "b:c", which then fails to parse and keeps
                                            // the stored port on Save.
                                            editCustomHost = link.substringBefore(":").trim()
                                            editCustomPort = link.substringAfter(":").trim()
                                        }
                                        proxyDialogError = ""
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    singleLine = true
                                )

                                Spacer(Modifier.height(8.dp))
                                Text("Хост прокси", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // Editing the host also clears a pending "missing host" error.
                                OutlinedTextField(value = editCustomHost, onValueChange = { editCustomHost = it; proxyDialogError = "" }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                                Spacer(Modifier.height(8.dp))
                                Text("Порт прокси", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // The number keyboard does not filter the text; any value is
                                // accepted here and parsed only on Save.
                                OutlinedTextField(value = editCustomPort, onValueChange = { editCustomPort = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))

                                Spacer(Modifier.height(8.dp))
                                // Read-only display of the proxy type; the dialog has no control
                                // that changes it.
                                Text("Тип: $editCustomType", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp)

                                Spacer(Modifier.height(8.dp))
                                Text("Имя пользователя", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // The username is stored untrimmed, exactly as typed.
                                OutlinedTextField(value = editCustomUsername, onValueChange = { editCustomUsername = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                                Spacer(Modifier.height(8.dp))
                                Text("Пароль / секрет", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                // The secret is masked on screen but stored as typed.
                                OutlinedTextField(value = editCustomSecret, onValueChange = { editCustomSecret = it }, modifier = Modifier.fillMaxWidth(), singleLine = true, visualTransformation = PasswordVisualTransformation())
                            }

                            Spacer(Modifier.height(8.dp))
                            // Shows the stored host from connectionConfig, which changes only
                            // after Save, not the server field being edited.
                            Text("Сохранённый сервер: ${connectionConfig.serverHost}", color = themeConfig.text.copy(alpha = 0.6f), fontSize = 11.sp)
                            // Same shared SNI value as on the card.
                            Text("Текущая маскировка: $activeSni", color = themeConfig.text.copy(alpha = 0.6f), fontSize = 11.sp)

                            // Only non-empty messages are shown; the only one set here comes from
                            // the host check.
                            if (proxyDialogError.isNotEmpty()) {
                                Spacer(Modifier.height(8.dp))
                                Text(proxyDialogError, color = ErrorRed, fontSize = 12.sp)
                            }
                        }
                    },
                    containerColor = themeConfig.surface
                )
            }

            // Spacing between the bridge card and the registration banner.
            Spacer(modifier = Modifier.height(14.dp))

            // Поддержка регистрации на сервере
            if (registrationSupported) {
                // Green banner shown when the server supports registration; it names the edited
                // server, not the stored one.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(themeConfig.successColor().copy(alpha = 0.12f))
                        .border(1.dp, themeConfig.successColor().copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "✓",
                            color = themeConfig.successColor(),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Сервер $editServer поддерживает регистрацию новых аккаунтов",
                            color = themeConfig.text,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            } else {
                // Gray banner for servers without registration; the tab row below then only allows
                // login.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Gray.copy(alpha = 0.12f))
                        .border(1.dp, Color.Gray.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = "ℹ️ На сервере $editServer регистрация отключена администратором. Доступен вход.",
                        color = themeConfig.text.copy(alpha = 0.8f),
                        fontSize = 12.sp
                    )
                }
            }

            // Spacing before the tab row.
            Spacer(modifier = Modifier.height(20.dp))

            // Табы: Регистрация / Вход
            TabRow(
                selectedTabIndex = selectedTab,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)),
                containerColor = themeConfig.surface,
                contentColor = themeConfig.accent,
                indicator = { tabPositions ->
                    TabRowDefaults.SecondaryIndicator(
                        modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab]),
                        color = themeConfig.accent
                    )
                }
            ) {
                // Disabled when registration is unsupported, so the user cannot return to it.
                // Switching tabs also clears any error. The indicator indexes tabPositions with
                // selectedTab, which is only ever 0 or 1 to match the two tabs.
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0; errorText = null },
                    enabled = registrationSupported,
                    text = { Text("Регистрация", fontWeight = FontWeight.SemiBold, color = if (selectedTab == 0) themeConfig.accent else themeConfig.text.copy(alpha = 0.6f)) }
                )
                // The login tab is always enabled and is forced when registration support goes
                // away.
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1; errorText = null },
                    text = { Text("Вход", fontWeight = FontWeight.SemiBold, color = if (selectedTab == 1) themeConfig.accent else themeConfig.text.copy(alpha = 0.6f)) }
                )
            }

            // Spacing between the tabs and the error banner or login field.
            Spacer(modifier = Modifier.height(22.dp))

            // Banner above the fields, followed by its own spacer, so the layout shifts down only
            // while an error is present.
            if (errorText != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(ErrorRed.copy(alpha = 0.15f))
                        .border(1.dp, ErrorRed, RoundedCornerShape(8.dp))
                        .padding(12.dp)
                ) {
                    // The elvis is needed because a delegated var is not smart-cast after the null
                    // check.
                    Text(
                        text = errorText ?: "",
                        color = ErrorRed,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            // Логин
            Column(modifier = Modifier.fillMaxWidth()) {
                // Registration asks for a desired name; login also accepts a full JID.
                Text(
                    text = if (selectedTab == 0) "Желаемый логин" else "Имя пользователя или JID",
                    color = themeConfig.text.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 6.dp)
                )

                // Email keyboard for "@"-style logins. Next moves focus to the password field, and
                // any edit clears the error.
                OutlinedTextField(
                    value = login,
                    onValueChange = { login = it; errorText = null },
                    placeholder = {
                        Text(
                            if (selectedTab == 0) "например: alex" else "логин или логин@сервер",
                            color = themeConfig.text.copy(alpha = 0.35f)
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = themeConfig.text,
                        unfocusedTextColor = themeConfig.text,
                        focusedBorderColor = themeConfig.accent,
                        unfocusedBorderColor = themeConfig.text.copy(alpha = 0.2f)
                    ),
                    shape = RoundedCornerShape(10.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onNext = { passwordFocus.requestFocus() }
                    )
                )

                // Подсказки доменов
                Spacer(modifier = Modifier.height(8.dp))
                // The chips scroll horizontally, so all presets stay reachable on narrow screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    presets.forEach { domain ->
                        val selected = login.endsWith(domain)
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (selected) themeConfig.accent.copy(alpha = 0.2f) else themeConfig.surface)
                                .border(1.dp, if (selected) themeConfig.accent else themeConfig.text.copy(alpha = 0.15f), RoundedCornerShape(16.dp))
                                .clickable {
                                    login = login.split("@")[0] + domain
                                }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            Text(
                                domain,
                                color = if (selected) themeConfig.accent else themeConfig.text.copy(alpha = 0.75f),
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
            }

            // Spacing between the login block and the password block.
            Spacer(modifier = Modifier.height(18.dp))

            // Пароль
            Column(modifier = Modifier.fillMaxWidth()) {
                // Static label shared by both tabs.
                Text(
                    text = "Пароль",
                    color = themeConfig.text.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(bottom = 6.dp)
                )

                // Masked unless passwordVisible is on. Next on the registration tab moves to
                // confirmation; Done on the login tab submits a login. Any edit clears the error.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it; errorText = null },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    placeholder = { Text("Введите пароль", color = themeConfig.text.copy(alpha = 0.35f)) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // Emoji text serves as the visibility toggle icon; the state flips on
                            // each tap.
                            Text(if (passwordVisible) "🙈" else "👁")
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(passwordFocus),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = themeConfig.text,
                        unfocusedTextColor = themeConfig.text,
                        focusedBorderColor = themeConfig.accent,
                        unfocusedBorderColor = themeConfig.text.copy(alpha = 0.2f)
                    ),
                    shape = RoundedCornerShape(10.dp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (passwordVisible) KeyboardType.Text else KeyboardType.Password,
                        imeAction = if (selectedTab == 0) ImeAction.Next else ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            scope.launch {
                                // Reached only from the Done key, which the password field offers
                                // on the login tab. On the registration tab it shows Next, which
                                // moves to the confirmation field. This path therefore always
                                // calls login and skips the confirmation check. Focus is cleared
                                // first so the keyboard closes before the attempt.
                                // The Done key starts no second attempt while the button's one runs.
                                if (isLoading) return@launch
                                // Only the login is trimmed; the password is used exactly as
                                // entered.
                                val trimmedLogin = login.trim()
                                // The first check to fail shows its message and starts no network
                                // call.
                                if (trimmedLogin.isBlank() || password.isBlank()) {
                                    errorText = "Введите логин и пароль"
                                    return@launch
                                }
                                // Same JID rule as the button: a login without "@" gets the
                                // default domain appended.
                                val jid = if (trimmedLogin.contains("@")) trimmedLogin else "$trimmedLogin@$defaultDomain"
                                // An empty or non-numeric port field falls back to 5222; for
                                // example "" gives 5222.
                                val port = editPort.toIntOrNull() ?: 5222
                                // Set before the try, so the button is disabled and the finally
                                // block resets it whichever way the attempt ends.
                                isLoading = true
                                errorText = null
                                try {
                                    // The stored config is reloaded and only host and port are
                                    // replaced, so proxy fields saved by the dialog survive.
                                    settingsRepository?.let { repo ->
                                        repo.saveConnectionConfig(
                                            (repo.loadConnectionConfig() ?: ServerConnectionConfig())
                                                .copy(serverHost = editServer, serverPort = port)
                                        )
                                    }
                                    // Credentials are stored and the caller is told only when
                                    // login returns true; false becomes a wrong-credentials
                                    // message.
                                    if (xmppClient.login(jid, password, editServer, port)) {
                                        // Stored before the callback, which may navigate away and
                                        // leave composition.
                                        settingsRepository?.saveCredentials(jid, password, editServer, port)
                                        onAuthenticated(jid)
                                    } else {
                                        // A false result is reported as a wrong login or password,
                                        // without telling it apart from other failures.
                                        errorText = "Неверный логин или пароль"
                                    }
                                } catch (e: Exception) {
                                    // The exception text is shown as is; a null message falls back
                                    // to a generic connection error.
                                    errorText = e.message ?: "Ошибка подключения"
                                } finally {
                                    // Runs after success too, so the button is re-enabled if the
                                    // callback leaves the screen composed.
                                    isLoading = false
                                }
                            }
                        },
                        onNext = { confirmFocus.requestFocus() }
                    )
                )
            }

            // Подтверждение пароля при регистрации
            if (selectedTab == 0) {
                // The confirmation field exists only on the registration tab; on the login tab its
                // text is kept but ignored.
                Spacer(modifier = Modifier.height(18.dp))
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = "Повторите пароль",
                        color = themeConfig.text.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )

                    // No IME action is set, and it shares the visibility flag with the password
                    // field. The button compares it with the password.
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it; errorText = null },
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        placeholder = { Text("Введите пароль ещё раз", color = themeConfig.text.copy(alpha = 0.35f)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(confirmFocus),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = themeConfig.text,
                            unfocusedTextColor = themeConfig.text,
                            focusedBorderColor = themeConfig.accent,
                            unfocusedBorderColor = themeConfig.text.copy(alpha = 0.2f)
                        ),
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true
                    )
                }
            }

            // Параметры сервера
            Spacer(modifier = Modifier.height(18.dp))
            // The whole row toggles the server section.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { showAdvanced = !showAdvanced }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When collapsed, the label previews the current host and port text, such as
                // "cloud.server.example:5222".
                Text(
                    text = if (showAdvanced) "▼ Скрыть параметры сервера" else "▶ Параметры сервера ($editServer:$editPort)",
                    color = themeConfig.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Only animates showing and hiding; the fields keep their values while hidden.
            AnimatedVisibility(visible = showAdvanced) {
                // A surface-coloured panel holds the server and port fields.
                Column(modifier = Modifier.fillMaxWidth().background(themeConfig.surface, RoundedCornerShape(12.dp)).padding(16.dp)) {
                    // Сервер
                    Text("XMPP Сервер", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Each change also re-runs the bridge effect with the new host, and the text
                    // is used as the host on submit.
                    OutlinedTextField(
                        value = editServer,
                        onValueChange = { editServer = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = themeConfig.text,
                            unfocusedTextColor = themeConfig.text,
                            focusedBorderColor = themeConfig.accent
                        )
                    )

                    Spacer(Modifier.height(8.dp))

                    // Порт
                    Text("XMPP Порт", color = themeConfig.text.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // The number keyboard does not filter input; text that fails to parse falls
                    // back to 5222 on submit.
                    OutlinedTextField(
                        value = editPort,
                        onValueChange = { editPort = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = themeConfig.text,
                            unfocusedTextColor = themeConfig.text,
                            focusedBorderColor = themeConfig.accent
                        )
                    )
                }
            }

            // Spacing before the submit button.
            Spacer(modifier = Modifier.height(28.dp))
            // The button is disabled while loading. Unlike the Done key, it checks the
            // confirmation and picks register or login from the current tab.
            Button(
                onClick = {
                    scope.launch {
                        // As in the Done path, only the login is trimmed.
                        val trimmedLogin = login.trim()
                        // Blank login or password stops here, before any network work.
                        if (trimmedLogin.isBlank() || password.isBlank()) {
                            errorText = "Введите логин и пароль"
                            return@launch
                        }
                        // Only the registration tab compares the passwords; "abc" vs "abd" stops
                        // with the mismatch message.
                        if (selectedTab == 0 && password != confirmPassword) {
                            errorText = "Пароли не совпадают"
                            return@launch
                        }
                        // A login without "@" gets the default domain appended.
                        val jid = if (trimmedLogin.contains("@")) trimmedLogin else "$trimmedLogin@$defaultDomain"
                        // Same fallback as the Done path: an unparsable port becomes 5222.
                        val port = editPort.toIntOrNull() ?: 5222
                        // Set before the try so the finally block always clears it.
                        isLoading = true
                        // Clears any earlier banner before the attempt starts.
                        errorText = null
                        try {
                            // Host and port are merged into the stored config before connecting,
                            // so they persist even when the attempt fails.
                            settingsRepository?.let { repo ->
                                repo.saveConnectionConfig(
                                    (repo.loadConnectionConfig() ?: ServerConnectionConfig())
                                        .copy(serverHost = editServer, serverPort = port)
                                )
                            }
                            // The tab is read again inside the coroutine, which runs right after
                            // the click; a suspension before this point would pick up a later tab
                            // switch.
                            val success = if (selectedTab == 0) {
                                xmppClient.register(jid, password, editServer, port)
                            } else {
                                xmppClient.login(jid, password, editServer, port)
                            }
                            // Only a true result stores credentials and calls back.
                            if (success) {
                                // Kept for the reconnects after a restart or a dropped connection.
                                settingsRepository?.saveCredentials(jid, password, editServer, port)
                                // Receives the JID as built above, with the default domain added
                                // if it was missing.
                                onAuthenticated(jid)
                            } else {
                                // The message depends on the tab: registration failure or wrong
                                // credentials.
                                errorText = if (selectedTab == 0) "Не удалось зарегистрироваться" else "Неверный логин или пароль"
                            }
                        } catch (e: Exception) {
                            // The exception message is shown directly; a null message becomes a
                            // generic connection error.
                            errorText = e.message ?: "Ошибка подключения"
                        } finally {
                            // Re-enables the button after success, failure or exception.
                            isLoading = false
                        }
                    }
                },
                enabled = !isLoading,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = themeConfig.accent,
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(12.dp)
            ) {
                // The spinner replaces the label while an attempt is running.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // The label follows the selected tab.
                    Text(if (selectedTab == 0) "Зарегистрироваться" else "Войти", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Bottom padding so the button does not sit against the scroll edge.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Holds the tab index; validateAndSubmit treats 0 as registration and anything else as login.
 */
fun readMode(state: MutableState<Int>): Int = state.value

/**
 * Like every wrapper here, it just sets state.value, which triggers recomposition for readers of
 * that state.
 */
fun writeMode(state: MutableState<Int>, value: Int) { state.value = value }

/**
 * Login accessors used by fullJid and appendSuffix.
 */
private fun readLogin(login: MutableState<String>): String = login.value

private fun writeLogin(login: MutableState<String>, value: String) { login.value = value }

/**
 * Read inside the launched coroutines, so it sees the value at that moment rather than at the
 * call.
 */
fun readPassword(password: MutableState<String>): String = password.value

private fun writePassword(password: MutableState<String>, value: String) { password.value = value }

private fun readPasswordConfirm(confirm: MutableState<String>): String = confirm.value

private fun writePasswordConfirm(confirm: MutableState<String>, value: String) { confirm.value = value }

/**
 * Generic Boolean accessors with no extra logic.
 */
fun readBool(state: MutableState<Boolean>): Boolean = state.value

fun writeBool(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Config accessors: plain value get and set with no copying or validation.
 */
fun readServerConfig(state: MutableState<ServerConnectionConfig>): ServerConnectionConfig = state.value

fun writeServerConfig(state: MutableState<ServerConnectionConfig>, value: ServerConnectionConfig) { state.value = value }

/**
 * Server address and port are kept as strings; callers parse the port themselves.
 */
fun readServerAddress(state: MutableState<String>): String = state.value

fun writeServerAddress(state: MutableState<String>, value: String) { state.value = value }

fun readPort(state: MutableState<String>): String = state.value

fun writePort(state: MutableState<String>, value: String) { state.value = value }

/**
 * Flag accessors with no logic beyond the value.
 */
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Proxy field accessors mirror the dialog's edit values: plain get and set.
 */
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

/**
 * Plain string accessors; nothing in this file reads or writes these states.
 */
fun readProxyPath(state: MutableState<String>): String = state.value

fun writeProxyPath(state: MutableState<String>, value: String) { state.value = value }

fun readProxyRealm(state: MutableState<String>): String = state.value

fun writeProxyRealm(state: MutableState<String>, value: String) { state.value = value }

/**
 * Further Boolean accessors identical to readBool and writeBool.
 */
fun readToggle(state: MutableState<Boolean>): Boolean = state.value

fun writeToggle(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The busy flag gates clearFocusAndSubmit and is set around each attempt by both submit routines.
 */
fun readBusy(state: MutableState<Boolean>): Boolean = state.value

fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Nullable error: null means no error to show.
 */
private fun readError(state: MutableState<String?>): String? = state.value

fun writeError(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Status text accessors used for the progress messages of the two submit routines.
 */
private fun readStatus(state: MutableState<String>): String = state.value

private fun writeStatus(state: MutableState<String>, value: String) { state.value = value }

/**
 * Read-only State readers, for values collected from flows rather than owned here.
 */
fun readStateFlag(state: State<Boolean>): Boolean = state.value

private fun readCarrierState(state: State<CarrierState>): CarrierState = state.value

fun readStatusLabel(state: State<String>): String = state.value

// Appends the default domain when the login has no "@".
private fun fullJid(defaultDomain: String, login: MutableState<String>): String {
    // Trims before testing for "@", so " alex " becomes "alex@domain".
    val l = readLogin(login).trim()
    // Only the presence of "@" is checked: "a@b@c" is returned unchanged.
    return if (l.contains("@")) l else "$l@$defaultDomain"
}

/**
 * Takes the text after the first "@" and falls back to the default when blank: "alex@" gives the
 * default, "alex@host:5223" gives "host:5223".
 */
private fun domain(defaultDomain: String, login: MutableState<String>): String = fullJid(defaultDomain, login).substringAfter("@").trim().ifBlank { defaultDomain }

// Replaces any domain part of the login with the given suffix.
private fun appendSuffix(suffix: String, login: MutableState<String>) { writeLogin(login, (if (readLogin(login).contains("@")) readLogin(login).substringBefore("@") else readLogin(login)) + suffix) }

/**
 * Clears focus, then starts a login only if the password is non-empty, no attempt is running and
 * the part before "@" is non-empty; otherwise it returns silently without writing an error. The
 * attempt reports through status and resets busy on each outcome.
 */
private fun clearFocusAndSubmit(focusManager: FocusManager, scope: CoroutineScope, password: MutableState<String>, busy: MutableState<Boolean>, defaultDomain: String, login: MutableState<String>, port: MutableState<String>, error: MutableState<String?>, repository: SettingsRepository, client: XmppClient, onReadyToConnect: (String) -> Unit, status: MutableState<String>, keyboardScope: KeyboardActionScope) {
    focusManager.clearFocus()
    // Busy acts as the guard against starting a second attempt while one is running.
    if (readPassword(password).isNotEmpty() && !readBusy(busy)) {
        val fullJid = fullJid(defaultDomain, login)
        domain(defaultDomain, login)
        // Text before the first "@": "@host" gives "", which skips the attempt below.
        val user = fullJid.substringBefore("@")
        // This routine falls back to 443 rather than the 5222 used by the composable.
        val portNum = readPort(port).toIntOrNull() ?: 443
        if (user.isNotEmpty()) {
            // Set synchronously before launching, so an immediate second call already sees busy.
            writeBusy(busy, true)
            writeError(error, null)
            scope.launch {
                // A positive local proxy port changes only the status text; the login call is the
                // same either way.
                val proxyPort = repository.getLocalProxyPort()
                writeStatus(status, if (proxyPort > 0) "Подключение через Tor..." else "Подключение...")
                try {
                    val pass = readPassword(password)
                    // The host is the JID's domain with any ":port" cut off: "alex@host:5223"
                    // connects to "host" on portNum.
                    val ok = client.login(fullJid, pass, fullJid.substringAfter("@").substringBefore(":"), portNum)
                    // On success the status shows sync, then the callback runs, then busy is
                    // cleared.
                    if (ok) { writeStatus(status, "Синхронизация...")
                        onReadyToConnect(fullJid); writeBusy(busy, false) }
                    else { writeStatus(status, "Не удалось подключиться"); writeBusy(busy, false) }
                } catch (e: Exception) { writeStatus(status, e.message ?: "Ошибка"); writeBusy(busy, false) }
            }
        }
    }
}

/**
 * Validates in order: empty user, then empty password, then, in mode 0, a confirmation mismatch.
 * The first failure writes its message and returns before busy is set. Otherwise it launches a
 * register or login with the port falling back to 443, and the finally block clears busy.
 */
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
    // Built from the trimmed login, with the default domain appended when "@" is missing.
    val fullJid = fullJid(defaultDomain, login)
    // Domain part of the JID, or the default when nothing follows "@".
    val dom = domain(defaultDomain, login)
    // "alex@host" gives "alex"; "@host" gives "", which fails the next check.
    val user = fullJid.substringBefore("@")
    // Text that fails to parse becomes 443; "5222" stays 5222.
    val portNum = readPort(port).toIntOrNull() ?: 443
    // Catches a login that is empty or starts with "@".
    if (user.length < 1) { writeError(error, "Введите логин"); return }
    // Unlike the composable, only an empty password fails; a password of spaces passes.
    if (readPassword(password).isEmpty()) { writeError(error, "Введите пароль"); return }
    // Mode 0 is registration, where the confirmation has to match.
    if (readMode(mode) == 0 && readPassword(password) != readPasswordConfirm(confirmPassword)) { writeError(error, "Пароли не совпадают"); return }
    // Set only after all checks pass, so a validation error leaves busy false.
    writeBusy(busy, true)
    // Clears any previous error before the attempt.
    writeError(error, null)
    // The network work runs in the caller's scope, so cancelling that scope ends the attempt and
    // the finally block still clears busy.
    scope.launch {
        // Initial status, possibly overwritten right after by the proxy variant.
        writeStatus(status, "Подключение...")
        try {
            // Strips a port suffix from the domain: "host:5223" becomes "host".
            val serverDomain = dom.substringBefore(":")
            // A positive local proxy port only changes the status text below.
            val proxyPort = repository.getLocalProxyPort()
            val useOrbot = proxyPort > 0
            if (useOrbot) { writeStatus(status, "Подключение через Tor...") }
            val pass = readPassword(password)
            // Registration receives the bare user part, such as "alex", while login receives the
            // full JID, such as "alex@host".
            val ok = if (readMode(mode) == 0) client.register(user, pass, serverDomain, portNum)
                     else client.login(fullJid, pass, serverDomain, portNum)
            // return@launch still runs the finally block, so busy is cleared on a false result.
            if (!ok) { writeError(error, "Не удалось подключиться"); return@launch }
            // Status moves to sync before the callback is invoked.
            writeStatus(status, "Синхронизация...")
            // Called with the full JID; a failure inside the callback is caught below and shown as
            // an error.
            onLoginSuccess(fullJid)
        } catch (e: Exception) { writeError(error, e.message ?: "Ошибка регистрации") }
        finally { writeBusy(busy, false) }
    }
}
