package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.BridgeLog
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ThemeMode
import im.bridge.ui.WhatsAppSearchIcon
import im.bridge.ui.successColor
import im.bridge.ui.lightField
import im.bridge.ui.MatrixGreen

import kotlinx.coroutines.CoroutineScope

/**
 * Top part of the main screen: app bar, connection status dialog, search box and filter chips. All
 * UI state is passed in as MutableState, so the caller owns it and it survives when this section
 * recomposes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BridgeAppTopSection(
    config: ColorThemeConfig,
    selectedTab: MutableState<Int>,
    searchQuery: MutableState<String>,
    selectedFilterChip: MutableState<Int>,
    xmppStatus: State<XmppConnectionStatus>,
    showStatusDialog: MutableState<Boolean>,
    showLogsInStatusDialog: MutableState<Boolean>,
    diagSending: MutableState<Boolean>,
    diagSendStatus: MutableState<String?>,
    uploadLogSuccessUrl: MutableState<String?>,
    uploadLogError: MutableState<String?>,
    showMyQrDialog: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    isSettingsOpen: MutableState<Boolean>,
    showCreateGroupDialog: MutableState<Boolean>,
    connectionConfig: MutableState<ServerConnectionConfig>,
    settingsRepository: SettingsRepository?,
    chatRepository: ChatRepository,
    xmppClient: XmppClient,
    coroutineScope: CoroutineScope,
    proxyManager: WebProxyManager,
    activeConversation: MutableState<ChatConversation?>,
    showChangeStatusDialog: MutableState<Boolean>,
    showCallLogsDialog: MutableState<Boolean>,
    clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    mediaPicker: PlatformMediaPicker,
    sendLogToDeveloper: (String) -> Unit,
    dlgBtnFg: Color,
    dlgBtnBg: Color,
    dlgDanger: Color,
    dlgOk: Color
) {
    // Same surface color as the app bar container, so the bar and the search area show no seam
    // between them.
    Column(modifier = Modifier.background(config.surface)) {
        // ─── Material 3 TopAppBar ─────────────────────────────────────────────
        val topBarBg = config.surface
        TopAppBar(
            title = {
                AppBarTitle(
                    config = config,
                    xmppStatus = xmppStatus,
                    showStatusDialog = showStatusDialog,
                    connectionConfig = connectionConfig
                )
            },
            actions = {
                AppBarActions(
                    config = config,
                    showMenu = showMenu,
                    mediaPicker = mediaPicker,
                    chatRepository = chatRepository,
                    coroutineScope = coroutineScope,
                    xmppClient = xmppClient,
                    connectionConfig = connectionConfig,
                    activeConversation = activeConversation,
                    showMyQrDialog = showMyQrDialog,
                    showCreateGroupDialog = showCreateGroupDialog,
                    showChangeStatusDialog = showChangeStatusDialog,
                    showCallLogsDialog = showCallLogsDialog,
                    isSettingsOpen = isSettingsOpen,
                    showLogsInStatusDialog = showLogsInStatusDialog
                )
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = topBarBg
            )
        )

        // Connection status dialog, opened from the status indicator.
        if (showStatusDialog.value) {
            // This when is used as a value, so it must cover every XmppConnectionStatus. A new
            // status will not compile until it gets a color here. CONNECTING and AUTHENTICATING
            // share one color.
            val statusColor = when (xmppStatus.value) {
                XmppConnectionStatus.CONNECTED -> config.successColor()
                XmppConnectionStatus.CONNECTING -> Color(0xFFEAB308)
                XmppConnectionStatus.AUTHENTICATING -> Color(0xFFEAB308)
                XmppConnectionStatus.ERROR -> Color(0xFFEF4444)
                XmppConnectionStatus.DISCONNECTED -> Color.Gray
            }
            // Collected only while the dialog is shown, so the log flow is observed just while it
            // is open. The title and text both read this one State, so they always show the same
            // snapshot.
            val recentLogs = BridgeLog.recentLogs.collectAsState()
            // Dismissing also clears showLogsInStatusDialog, so the dialog opens on the status
            // view next time instead of the log view.
            AlertDialog(
                onDismissRequest = { showStatusDialog.value = false; showLogsInStatusDialog.value = false },
                confirmButton = {
                    StatusDialogConfirm(
                        coroutineScope = coroutineScope,
                        settingsRepository = settingsRepository,
                        xmppClient = xmppClient,
                        proxyManager = proxyManager,
                        config = config,
                        connectionConfig = connectionConfig,
                        showStatusDialog = showStatusDialog,
                        showLogsInStatusDialog = showLogsInStatusDialog
                    )
                },
                dismissButton = {
                    StatusDialogButtons(
                        showStatusDialog = showStatusDialog,
                        showLogsInStatusDialog = showLogsInStatusDialog,
                        isSettingsOpen = isSettingsOpen,
                        themeConfig = config
                    )
                },
                title = {
                    LogsButtonRow(
                        themeConfig = config,
                        showLogsInStatusDialog = showLogsInStatusDialog,
                        recentLogsList = recentLogs
                    )
                },
                text = {
                    BridgeAppDiagnosticsContent(
                        themeConfig = config,
                        currentStatusColor = statusColor,
                        xmppStatus = xmppStatus,
                        connectionConfig = connectionConfig,
                        showLogsInStatusDialog = showLogsInStatusDialog,
                        dlgBtnBg = dlgBtnBg,
                        sendLogToDeveloper = sendLogToDeveloper,
                        clipboardManager = clipboardManager,
                        uploadLogSuccessUrl = uploadLogSuccessUrl,
                        uploadLogError = uploadLogError,
                        dlgDanger = dlgDanger,
                        mediaPicker = mediaPicker,
                        dlgBtnFg = dlgBtnFg,
                        diagSending = diagSending,
                        diagSendStatus = diagSendStatus,
                        recentLogsList = recentLogs,
                        dlgOk = dlgOk
                    )
                },
                containerColor = topBarBg
            )
        }

        // ─── Search Bar ──────────────────────────────────────────────────────
        // Full-width rounded search box with the magnifier on the left.
        // Matrix: bordered with a faint green outline, dark mono input.
        val isMatrixMode = config.mode == ThemeMode.MATRIX
        // Matrix mode is checked before isDark, so it overrides the light and dark field colors
        // whatever isDark says.
        val searchBg = when {
            isMatrixMode -> Color(0xFF021408)
            !config.isDark -> config.lightField()
            else -> Color(0xFF202C33)
        }
        // 24dp rounded pill; Matrix adds a 1dp green border.
        val searchShape = RoundedCornerShape(24.dp)
        // Modifier order matters here. The outer padding comes before clip, so the margin stays
        // outside the pill and is not filled. The border uses the same shape as the clip. The
        // background comes before the inner padding, so it also fills the space around the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(searchShape)
                .then(
                    if (isMatrixMode) Modifier.border(1.dp, MatrixGreen.copy(alpha = 0.35f), searchShape)
                    else Modifier
                )
                .background(searchBg)
                .padding(horizontal = 14.dp, vertical = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Same alpha as the placeholder text, so the icon and the hint look alike.
                WhatsAppSearchIcon(
                    tint = config.text.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Inline text field — kept compact via BasicTextField.
                androidx.compose.foundation.text.BasicTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.weight(1f),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        color = config.text,
                        fontSize = 15.sp,
                        fontFamily = if (isMatrixMode) FontFamily.Monospace else FontFamily.Default
                    ),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (searchQuery.value.isEmpty()) {
                            // The placeholder is drawn only while the query is empty. inner() is
                            // still called on every pass, so the cursor and the typed text are
                            // never dropped.
                            Text(
                                text = if (isMatrixMode) "> SEARCH" else "Search",
                                color = config.text.copy(alpha = 0.5f),
                                fontSize = 15.sp,
                                fontFamily = if (isMatrixMode) FontFamily.Monospace else FontFamily.Default
                            )
                        }
                        inner()
                    }
                )
                // The text field has weight 1f and takes all the free width, so this clear control
                // always sits at the right end. Clicking it sets the query to "", which hides the
                // control again and brings the placeholder back.
                if (searchQuery.value.isNotEmpty()) {
                    Text(
                        text = "\u2715",
                        modifier = Modifier
                            .clickable { searchQuery.value = "" }
                            .padding(horizontal = 4.dp),
                        color = config.text.copy(alpha = 0.6f),
                        fontSize = 15.sp
                    )
                }
            }
        }

        // ─── Filter Chips ────────────────────────────────────────────────────
        if (selectedTab.value == 0) {
            // Chips are shown only on tab 0. The selection is kept in selectedFilterChip even
            // while they are hidden, so the chosen filter is still in place after switching tabs
            // and back.
            FilterChips(
                selectedChip = selectedFilterChip.value,
                config = config,
                onChipSelected = { selectedFilterChip.value = it }
            )
        }
    }
}
