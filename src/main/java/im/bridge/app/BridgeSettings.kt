/*
 * Builds the settings screen in Compose. Most values come in as parameters and most changes go
 * back out through callbacks; the chat font, its size and the rain mode are the exception, read
 * and written straight through the ChatFontSettings and MatrixRainSettings flows.
 * BridgeSettingsWrapper holds the only navigation state, which is the open sub-screen, and both
 * the scaffold title and the body switch on it. With no sub-screen open, the body stacks the
 * profile card, the appearance card, a card of links that set the sub-screen, and the logout
 * button. Every card is built from the shared SettingsCard, SettingsSwitch, SettingsChoice and
 * SettingsLink rows defined at the end.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformBackHandler
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.BridgeAvatar
import im.bridge.ui.ChatFont
import im.bridge.ui.ChatFontSettings
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ErrorRed
import im.bridge.ui.MatrixRainSettings
import im.bridge.ui.RainMode
import im.bridge.ui.RetroArrowBackIcon
import im.bridge.ui.SettingsSubScreen
import im.bridge.ui.ThemeMode
import im.bridge.ui.WhatsAppCheckBlue
import im.bridge.ui.WhatsAppGreen
import im.bridge.ui.WhatsAppNeon
import im.bridge.ui.bridgeButtonColors
import im.bridge.ui.bridgeSwitchColors
import im.bridge.ui.mutedText

/** Цвета акцента на выбор: зелёный, неон, голубой, терракота и красный. */
private val accentChoices = listOf(WhatsAppGreen, WhatsAppNeon, WhatsAppCheckBlue, Color(0xFFC96442), ErrorRed)

/**
 * Экран настроек: профиль, внешний вид, под-экраны (мост и прокси, уведомления, хранилище,
 * о приложении) и выход. Всё, что меняет состояние приложения, уходит в колбэки вызывающего:
 * он же сохраняет значения в [settingsRepository].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BridgeSettingsWrapper(
    themeConfig: ColorThemeConfig,
    isDark: Boolean,
    themeMode: ThemeMode,
    isOled: Boolean,
    selectedAccent: Color,
    isMonochromeIcons: Boolean,
    connectionConfig: ServerConnectionConfig,
    effectiveCarrierState: CarrierState,
    xmppClient: XmppClient,
    settingsRepository: SettingsRepository?,
    chatRepository: ChatRepository,
    mediaPicker: PlatformMediaPicker,
    userAvatarPath: String,
    userNickname: String,
    userStatusText: String,
    onThemeChange: (ThemeMode, Boolean) -> Unit,
    onAccentChange: (Color) -> Unit,
    onMonochromeChange: (Boolean) -> Unit,
    onConfigChange: (ServerConnectionConfig) -> Unit,
    onLogout: () -> Unit,
    onAvatarSelect: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    onAvatarPreview: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Holds the open sub-screen, where null means the main list. It is held with remember, so it
    // lives only while the wrapper stays in composition. When the wrapper is composed again from
    // scratch, the list shows again.
    var subScreen by remember { mutableStateOf<SettingsSubScreen?>(null) }
    // Composed after the caller's handler, so while a sub-screen is open back returns to the list.
    PlatformBackHandler(enabled = subScreen != null) { subScreen = null }

    // The title, the body and the back arrow all read the same subScreen value. Back first closes
    // an open sub-screen, and only from the list does it call onClose. A new SettingsSubScreen
    // entry needs a title branch, because that when is an expression and must cover every entry,
    // and it also needs a body branch.
    Scaffold(
        containerColor = themeConfig.background,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (subScreen) {
                            // An open sub-screen gets its own title, and only the list shows the
                            // general settings title.
                            SettingsSubScreen.BYPASS -> "Мост и прокси"
                            SettingsSubScreen.NOTIFICATIONS -> "Уведомления"
                            SettingsSubScreen.STORAGE -> "Хранилище"
                            SettingsSubScreen.ABOUT -> "О приложении"
                            null -> "Настройки"
                        },
                        color = themeConfig.text,
                        fontWeight = FontWeight.SemiBold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { if (subScreen != null) subScreen = null else onClose() }) {
                        Icon(RetroArrowBackIcon, contentDescription = "Назад", tint = themeConfig.text)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = themeConfig.background)
            )
        }
    ) { innerPad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each sub-screen replaces the whole list inside the same scrolling column, so its
            // cards get the 12 dp spacing and the padding set above.
            when (subScreen) {
                SettingsSubScreen.BYPASS -> BypassSettings(
                    themeConfig, connectionConfig, effectiveCarrierState, xmppClient, settingsRepository, mediaPicker, onConfigChange
                )
                SettingsSubScreen.NOTIFICATIONS -> NotificationSettings(themeConfig, chatRepository)
                SettingsSubScreen.STORAGE -> StorageSettings(themeConfig)
                SettingsSubScreen.ABOUT -> AboutSettings(themeConfig, connectionConfig)
                null -> {
                    // From the connection config, the profile takes only the JID, which is the
                    // fallback name and the line under it.
                    ProfileSection(
                        themeConfig, connectionConfig.userJid, mediaPicker, userAvatarPath, userNickname, userStatusText,
                        onAvatarSelect, onNicknameChange, onStatusChange, onAvatarPreview
                    )
                    AppearanceSection(
                        themeConfig, isDark, themeMode, isOled, selectedAccent, isMonochromeIcons,
                        onThemeChange, onAccentChange, onMonochromeChange
                    )
                    // These links only change local navigation state; none of them calls the
                    // caller.
                    SettingsCard(themeConfig, "Ещё") {
                        SettingsLink(themeConfig, "🛡️ Мост и прокси") { subScreen = SettingsSubScreen.BYPASS }
                        SettingsLink(themeConfig, "🔔 Уведомления") { subScreen = SettingsSubScreen.NOTIFICATIONS }
                        SettingsLink(themeConfig, "💾 Хранилище") { subScreen = SettingsSubScreen.STORAGE }
                        SettingsLink(themeConfig, "ℹ️ О приложении") { subScreen = SettingsSubScreen.ABOUT }
                    }
                    // Logout is passed straight to the caller, with no confirmation step in this
                    // code.
                    Button(
                        onClick = onLogout,
                        modifier = Modifier.fillMaxWidth(),
                        colors = bridgeButtonColors(themeConfig, ErrorRed)
                    ) {
                        Text("Выйти из аккаунта", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/** Аватар, имя и статус. Имя и статус уходят в колбэки только если изменились. */
@Composable
private fun ProfileSection(
    theme: ColorThemeConfig,
    userJid: String,
    mediaPicker: PlatformMediaPicker,
    userAvatarPath: String,
    userNickname: String,
    userStatusText: String,
    onAvatarSelect: (String) -> Unit,
    onNicknameChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    onAvatarPreview: (String) -> Unit,
) {
    // The drafts are keyed on the caller's values. When a saved name or status comes back changed,
    // the field resets to it, and any unsaved typing in that field is dropped.
    var nickInput by remember(userNickname) { mutableStateOf(userNickname) }
    var statusInput by remember(userStatusText) { mutableStateOf(userStatusText) }
    SettingsCard(theme, "Профиль") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank avatar path becomes null, so the avatar draws from the display name, which
            // itself falls back to the JID. A tap opens the preview only when a path exists.
            BridgeAvatar(
                avatarUrl = userAvatarPath.ifBlank { null },
                displayName = userNickname.ifBlank { userJid },
                theme = theme,
                avatarSize = 64.dp,
                onClick = { if (userAvatarPath.isNotBlank()) onAvatarPreview(userAvatarPath) }
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(userNickname.ifBlank { userJid }, color = theme.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(userJid, color = theme.mutedText, fontSize = 12.sp)
                // The picked image's uri goes to the caller at once. Unlike the name and the
                // status, the photo needs no save button.
                TextButton(onClick = { mediaPicker.launchImagePicker { picked -> onAvatarSelect(picked.uri) } }) {
                    Text("Изменить фото", color = theme.accent)
                }
            }
        }
        OutlinedTextField(
            value = nickInput,
            onValueChange = { nickInput = it },
            label = { Text("Имя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = statusInput,
            onValueChange = { statusInput = it },
            label = { Text("Статус") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Each field is trimmed and compared with the caller's current value, and only changed
        // fields fire their callback. For example, with a saved name of "Anna", typing "Anna "
        // fires nothing, while "Ann" fires onNicknameChange("Ann").
        Button(
            onClick = {
                if (nickInput.trim() != userNickname) onNicknameChange(nickInput.trim())
                if (statusInput.trim() != userStatusText) onStatusChange(statusInput.trim())
            },
            colors = bridgeButtonColors(theme)
        ) {
            Text("Сохранить профиль")
        }
    }
}

/** Тема, OLED, акцент, монохромные иконки, шрифт переписки и цифровой дождь. */
@Composable
private fun AppearanceSection(
    theme: ColorThemeConfig,
    isDark: Boolean,
    themeMode: ThemeMode,
    isOled: Boolean,
    selectedAccent: Color,
    isMonochromeIcons: Boolean,
    onThemeChange: (ThemeMode, Boolean) -> Unit,
    onAccentChange: (Color) -> Unit,
    onMonochromeChange: (Boolean) -> Unit,
) {
    // These three values come from global flows, not parameters, so a change made here shows
    // wherever else those flows are collected.
    val chatFont by ChatFontSettings.font.collectAsState()
    val chatFontSize by ChatFontSettings.sizeSp.collectAsState()
    val rainMode by MatrixRainSettings.mode.collectAsState()
    SettingsCard(theme, "Оформление") {
        // Picking a theme mode passes the current OLED flag along, so switching themes keeps the
        // black-background choice.
        ThemeMode.entries.forEach { mode ->
            SettingsChoice(theme, mode.title, themeMode == mode) { onThemeChange(mode, isOled) }
        }
        // OLED applies only to a dark theme.
        if (isDark) {
            // The OLED switch passes back the current mode and changes only the flag.
            SettingsSwitch(theme, "Чёрный фон (OLED)", isOled) { onThemeChange(themeMode, it) }
        }
        Text("Акцент", color = theme.mutedText, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The ring marks the accent equal to selectedAccent. An accent colour that is not in
            // accentChoices leaves every circle without a ring, because each unselected circle
            // gets a zero-width border.
            accentChoices.forEach { color ->
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(color)
                        .border(if (color == selectedAccent) 3.dp else 0.dp, theme.text, CircleShape)
                        .clickable { onAccentChange(color) }
                )
            }
        }
        SettingsSwitch(theme, "Монохромные иконки", isMonochromeIcons, onMonochromeChange)
        Text("Шрифт переписки", color = theme.mutedText, fontSize = 13.sp)
        ChatFont.entries.forEach { font ->
            SettingsChoice(theme, font.title, chatFont == font) { ChatFontSettings.setFont(font) }
        }
        // toInt truncates, so a value such as 15.6 would read as 15.
        Text("Размер: ${chatFontSize.toInt()} sp", color = theme.mutedText, fontSize = 13.sp)
        // steps counts the stops strictly between the two ends, so the slider has MAX_SP − MIN_SP
        // + 1 positions one sp apart. For example, if MIN_SP were 12 and MAX_SP 20, steps would be
        // 7, giving the nine values 12 through 20.
        Slider(
            value = chatFontSize,
            onValueChange = { ChatFontSettings.setSizeSp(it) },
            valueRange = ChatFontSettings.MIN_SP..ChatFontSettings.MAX_SP,
            steps = (ChatFontSettings.MAX_SP - ChatFontSettings.MIN_SP).toInt() - 1
        )
        // The rain falls behind the Matrix theme only.
        if (themeMode == ThemeMode.MATRIX) {
            Text("Цифровой дождь", color = theme.mutedText, fontSize = 13.sp)
            // The rain choice writes directly to MatrixRainSettings. Outside the Matrix theme it
            // is hidden, and the stored mode stays as it was.
            RainMode.entries.forEach { mode ->
                SettingsChoice(theme, mode.label, rainMode == mode) { MatrixRainSettings.set(mode) }
            }
        }
    }
}

/**
 * Draws a rounded surface-coloured card with the title in the accent colour above the content. Its
 * content lambda runs in ColumnScope, so callers can use weight and alignment, and its children
 * get 6 dp spacing. The sub-screens in the other file reuse it.
 */
@Composable
internal fun SettingsCard(theme: ColorThemeConfig, title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(theme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = theme.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/**
 * Makes the whole row the toggle target with the Switch role. The Switch itself has a null
 * handler, so a tap is handled once, by the row, and the switch only draws the state.
 */
@Composable
internal fun SettingsSwitch(theme: ColorThemeConfig, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = theme.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, colors = bridgeSwitchColors(theme))
    }
}

/**
 * Works like SettingsSwitch, but as a radio choice: the row is selectable and carries the role,
 * and the RadioButton with a null onClick only shows whether this option is selected.
 */
@Composable
internal fun SettingsChoice(theme: ColorThemeConfig, title: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onSelect).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = theme.accent))
        Text(title, color = theme.text, fontSize = 15.sp)
    }
}

/**
 * Draws a full-width tappable row with a trailing chevron. The clip comes before clickable so the
 * press ripple has rounded corners.
 */
@Composable
private fun SettingsLink(theme: ColorThemeConfig, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = theme.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text("›", color = theme.mutedText, fontSize = 18.sp)
    }
}
