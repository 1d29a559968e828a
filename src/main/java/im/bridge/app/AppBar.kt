/*
 * Builds the top bar of the main screen: the title with a live connection status row, the menu,
 * the reconnect button of the status dialog and the chat filter chips. These composables own no
 * state of their own. Each one reads or flips MutableState flags passed in from BridgeApp, so a
 * dialog opens when its flag is set here and is drawn wherever the caller watches that flag. The
 * status row takes its text, its colour and its spinner or warning icon from one
 * XmppConnectionStatus value. The reconnect button reads the saved connection config and password
 * when it is clicked, and it restarts the bridge before the XMPP connect when the bridge is
 * enabled.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.mutedText
import im.bridge.ui.successColor

import kotlinx.coroutines.CoroutineScope

/** The connection status in words, as the status row under the app title shows it. */
fun XmppConnectionStatus.toMessage(): String = when (this) {
    // The when lists every enum value and has no else, so adding a value to XmppConnectionStatus
    // breaks compilation here until that value gets a text.
    XmppConnectionStatus.CONNECTED -> "Подключено к серверу"
    XmppConnectionStatus.CONNECTING -> "Соединение с сервером..."
    XmppConnectionStatus.AUTHENTICATING -> "Авторизация..."
    XmppConnectionStatus.ERROR -> "Ошибка подключения"
    XmppConnectionStatus.DISCONNECTED -> "Отключено"
}

/** App name and the connection status row; tapping the row opens the status dialog. */
@Composable
internal fun AppBarTitle(
    themeConfig: ColorThemeConfig,
    xmppStatus: State<XmppConnectionStatus>,
    showStatusDialog: MutableState<Boolean>,
    connectionConfig: MutableState<ServerConnectionConfig>
) {
    // These delegated locals shadow the parameters. Assigning showStatusDialog below writes into
    // the caller's MutableState, so a dialog that is owned elsewhere opens.
    val xmppStatus by xmppStatus
    var showStatusDialog by showStatusDialog
    Column {
        Text("Bridge IM", color = themeConfig.accent)
        // CONNECTED is shown in the success colour. The connecting and
        // authenticating states use primary, and every other status uses
        // onSurfaceVariant.
        val statusColor = when (xmppStatus) {
            XmppConnectionStatus.CONNECTED -> themeConfig.successColor()
            XmppConnectionStatus.CONNECTING -> MaterialTheme.colorScheme.primary
            XmppConnectionStatus.AUTHENTICATING -> MaterialTheme.colorScheme.primary
            else -> MaterialTheme.colorScheme.onSurfaceVariant
        }
        // The whole row is one tap target for the status dialog: the dot, the text and any
        // trailing icon.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .padding(top = 2.dp)
                .clickable { showStatusDialog = true }
        ) {
            // This is an 8 dp dot filled with statusColor. The clip keeps the background inside
            // the circle.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(statusColor, CircleShape)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = xmppStatus.toMessage(),
                color = themeConfig.mutedText,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // The spinner covers in-progress states. ERROR shows a
            // warning icon instead. Every other status shows neither.
            val isReconnectingOrConnecting = xmppStatus == XmppConnectionStatus.CONNECTING ||
                    xmppStatus == XmppConnectionStatus.AUTHENTICATING
            if (isReconnectingOrConnecting) {
                Spacer(modifier = Modifier.width(6.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(10.dp),
                    strokeWidth = 2.dp
                )
            } else if (xmppStatus == XmppConnectionStatus.ERROR) {
                Spacer(modifier = Modifier.width(4.dp))
                // The icon opens the status dialog too, the same as
                // tapping the row.
                Icon(
                    imageVector = PlatformIcons.Warning,
                    contentDescription = "Подключение нарушено",
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(14.dp).clickable { showStatusDialog = true }
                )
            }
        }
    }
}

/** The menu button and its menu: the quick items, then the full menu of BridgeMenuContent. */
@Composable
internal fun AppBarActions(
    themeConfig: ColorThemeConfig,
    showMenu: MutableState<Boolean>,
    mediaPicker: PlatformMediaPicker,
    chatRepository: ChatRepository,
    coroutineScope: CoroutineScope,
    xmppClient: XmppClient,
    connectionConfig: MutableState<ServerConnectionConfig>,
    activeConversation: MutableState<ChatConversation?>,
    showMyQrDialog: MutableState<Boolean>,
    showCreateGroupDialog: MutableState<Boolean>,
    showChangeStatusDialog: MutableState<Boolean>,
    showCallLogsDialog: MutableState<Boolean>,
    isSettingsOpen: MutableState<Boolean>,
    showLogsInStatusDialog: MutableState<Boolean>
) {
    // This is built before the delegates below shadow these names, so BridgeMenuContent receives
    // the MutableState holders themselves and its writes reach the same flags this menu sets.
    // After the shadowing, the same names yield plain Booleans.
    val menuContent = BridgeMenuContent(
        mediaPicker, chatRepository, coroutineScope, xmppClient, themeConfig, showMenu, connectionConfig, activeConversation,
        showMyQrDialog, showCreateGroupDialog, showChangeStatusDialog, showCallLogsDialog, isSettingsOpen
    )
    var showMenu by showMenu
    var showCreateGroupDialog by showCreateGroupDialog
    var showMyQrDialog by showMyQrDialog
    var showCallLogsDialog by showCallLogsDialog
    var showLogsInStatusDialog by showLogsInStatusDialog
    // The button only opens the menu. The menu closes through dismissal or through an item's
    // onClick.
    IconButton(onClick = { showMenu = true }) {
        Icon(PlatformIcons.Person, contentDescription = "Menu", tint = themeConfig.text)
    }
    // expanded reads the delegated flag. Any write to showMenu, whether here or inside
    // BridgeMenuContent, recomposes this and shows or hides the menu.
    DropdownMenu(
        expanded = showMenu,
        onDismissRequest = { showMenu = false },
        containerColor = themeConfig.surface
    ) {
        // Each menu item closes the menu before raising its dialog flag.
        DropdownMenuItem(
            text = { Text("Создать группу", color = themeConfig.text, fontWeight = FontWeight.SemiBold) },
            leadingIcon = { Icon(PlatformIcons.Groups, contentDescription = "Создать группу", tint = themeConfig.text) },
            onClick = {
                showMenu = false
                showCreateGroupDialog = true
            }
        )
        DropdownMenuItem(
            text = { Text("Мой QR", color = themeConfig.text) },
            leadingIcon = { Icon(PlatformIcons.QrCode, contentDescription = "Мой QR", tint = themeConfig.text) },
            onClick = {
                showMenu = false
                showMyQrDialog = true
            }
        )

        DropdownMenuItem(
            text = { Text("Журнал звонков", color = themeConfig.text) },
            leadingIcon = { Icon(PlatformIcons.Call, contentDescription = "Call Logs", tint = themeConfig.text) },
            onClick = {
                showMenu = false
                showCallLogsDialog = true
            }
        )

        // This item raises showLogsInStatusDialog, not showStatusDialog.
        DropdownMenuItem(
            text = { Text("Статус соединения", color = themeConfig.text) },
            leadingIcon = { Icon(PlatformIcons.Info, contentDescription = "Статус", tint = themeConfig.text) },
            onClick = {
                showMenu = false
                showLogsInStatusDialog = true
            }
        )
        // The full menu: contact by QR, status, archive, settings.
        menuContent(this)
    }
}

/** Reconnects with the saved account: the bridge first when it is on, then the XMPP session. */
@Composable
internal fun StatusDialogConfirm(
    coroutineScope: CoroutineScope,
    settingsRepository: SettingsRepository?,
    xmppClient: XmppClient,
    proxyManager: WebProxyManager,
    config: ColorThemeConfig,
    connectionConfig: MutableState<ServerConnectionConfig>,
    showStatusDialog: MutableState<Boolean>,
    showLogsInStatusDialog: MutableState<Boolean>
) {
    // The click handler clears both dialog flags first, so the dialog closes even when nothing
    // reconnects. It reads the connection config at click time. With the bridge enabled,
    // forceReconnect on the server host runs before the XMPP connect. A null repository or a blank
    // saved password produces no connect call, so the click then only restarts the bridge, or does
    // nothing when the bridge is off.
    TextButton(onClick = {
        showStatusDialog.value = false
        showLogsInStatusDialog.value = false
        val cfg = connectionConfig.value
        if (cfg.isProxyEnabled) proxyManager.forceReconnect(cfg.serverHost)
        val password = settingsRepository?.loadPassword().orEmpty()
        if (password.isNotBlank()) xmppClient.connect(cfg.userJid, password, cfg.serverHost, cfg.serverPort)
    }) {
        Text("Переподключить", color = config.accent, fontWeight = FontWeight.Bold)
    }
}

/** The chat filters: Все, Группы, Боты, Каналы. */
@Composable
internal fun FilterChips(selectedChip: Int, config: ColorThemeConfig, onChipSelected: (Int) -> Unit) {
    // remember keeps one list instance across recompositions, so AssistChipsRow receives the same
    // filters object every time.
    val filters = remember { listOf("Все", "Группы", "Боты", "Каналы") }
    // The chip labels and the filter names at the when in BridgeAppContent are matched by
    // index. Both lists must keep the same order.
    AssistChipsRow(
        filters = filters,
        selectedIndex = selectedChip,
        onSelect = onChipSelected,
        themeConfig = config,
        contentPadding = PaddingValues(horizontal = 10.dp)
    )
}
