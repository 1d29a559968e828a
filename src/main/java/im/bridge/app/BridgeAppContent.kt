/*
 * Draws the whole signed-in and signed-out app from hoisted Compose state. BridgeAppContent shows
 * exactly one screen, chosen in priority order: sign-in, settings, archive, open chat, then the
 * tabbed main list. It then draws the dialogs, the call overlay or banner, the incoming-call
 * prompt, the share picker and the avatar preview after that screen. Every piece of state arrives
 * as a MutableState owned by the caller, so screens and dialogs talk only by writing those
 * holders; for example, a list row sets chatToDelete and the delete dialog appears on the next
 * frame. BridgeAppTopSection writes searchQuery and selectedFilterChip, which the chat lists read,
 * and BridgeAppTabs renders a three-tab body from the same holders. An outgoing call stores a
 * session id and target, which the end-call buttons read to notify the peer and then clear,
 * opening the duplicate-call guard again.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.BridgeLog
import im.bridge.crypto.OmemoManager
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.MUTED_FOREVER
import im.bridge.database.SavedContact
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.network.xmpp.XmppIncomingCall
import im.bridge.platform.PlatformBackHandler
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import im.bridge.platform.getPlatformNotificationManager
import im.bridge.qr.ContactQrDialog
import im.bridge.sound.PlatformSoundManager
import im.bridge.ui.AuthScreen
import im.bridge.ui.AutoUpdatePrompt
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.MatrixGreen
import im.bridge.ui.PlatformAsyncImage
import im.bridge.ui.ThemeMode
import im.bridge.ui.WhatsAppEndCallIcon
import im.bridge.ui.WhatsAppSearchIcon
import im.bridge.ui.lightField
import im.bridge.ui.mutedText
import im.bridge.ui.successColor
import im.bridge.webrtc.CallSession
import im.bridge.webrtc.CallType
import im.bridge.webrtc.WebRtcCallManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Root composable. It turns the hoisted state holders into local delegated variables, picks one
 * full screen in a fixed priority order, and then composes every dialog and overlay whose trigger
 * state is set. The caller owns every holder, so writing a variable here (for example
 * activeConversation = chat) changes the caller's state and recomposes this function. Repository
 * writes are made directly inside click handlers, while network and XMPP work runs in
 * coroutineScope.launch, so dialogs close at once without waiting for the server.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BridgeAppContent(
    xmppClient: XmppClient,
    settingsRepository: SettingsRepository?,
    proxyManager: WebProxyManager,
    chatRepository: ChatRepository,
    themeConfig: ColorThemeConfig,
    isDark: Boolean,
    effectiveCarrierState: CarrierState,
    mediaPicker: PlatformMediaPicker,
    coroutineScope: CoroutineScope,
    omemoManager: OmemoManager,
    callManager: WebRtcCallManager,
    soundManager: PlatformSoundManager,
    dlgContainer: Color,
    resumeTrigger: Long,
    incomingSharedContent: SharedContent?,
    onClearSharedContent: (() -> Unit)?,
    isAuthenticatedState: MutableState<Boolean>,
    activeConversationState: MutableState<ChatConversation?>,
    connectionConfigState: MutableState<ServerConnectionConfig>,
    isSettingsOpenState: MutableState<Boolean>,
    themeModeState: MutableState<ThemeMode>,
    isOledState: MutableState<Boolean>,
    selectedAccentState: MutableState<Color>,
    isMonochromeIconsState: MutableState<Boolean>,
    userAvatarPathState: MutableState<String>,
    userNicknameState: MutableState<String>,
    userStatusTextState: MutableState<String>,
    fullScreenAvatarPreviewUrlState: MutableState<String?>,
    showArchivedChatsScreenState: MutableState<Boolean>,
    conversationsState: State<List<ChatConversation>>,
    chatToRenameState: MutableState<ChatConversation?>,
    chatToDeleteState: MutableState<ChatConversation?>,
    chatToMuteState: MutableState<ChatConversation?>,
    lastCallInitiateTimeState: MutableState<Long>,
    activeCallSidState: MutableState<String?>,
    activeCallTargetJidState: MutableState<String?>,
    callIsOutgoingState: MutableState<Boolean>,
    xmppStatusState: State<XmppConnectionStatus>,
    showStatusDialogState: MutableState<Boolean>,
    showMenuState: MutableState<Boolean>,
    showMyQrDialogState: MutableState<Boolean>,
    showCreateGroupDialogState: MutableState<Boolean>,
    showChangeStatusDialogState: MutableState<Boolean>,
    showCallLogsDialogState: MutableState<Boolean>,
    showLogsInStatusDialogState: MutableState<Boolean>,
    dlgBtnBg: Color,
    sendLogToDeveloper: (String) -> Unit,
    clipboardManager: ClipboardManager,
    uploadLogSuccessUrlState: MutableState<String?>,
    uploadLogErrorState: MutableState<String?>,
    dlgDanger: Color,
    dlgBtnFg: Color,
    diagSendingState: MutableState<Boolean>,
    diagSendStatusState: MutableState<String?>,
    dlgOk: Color,
    searchQueryState: MutableState<String>,
    selectedTabState: MutableState<Int>,
    selectedFilterChipState: MutableState<Int>,
    showNewChatDialogState: MutableState<Boolean>,
    groupActionErrorState: MutableState<String?>,
    savedContactsState: State<List<SavedContact>>,
    currentCallSessionState: State<CallSession?>,
    isCallOverlayMinimizedState: MutableState<Boolean>,
    callBannerOffsetXState: MutableState<Float>,
    callBannerOffsetYState: MutableState<Float>,
    incomingCallSessionState: MutableState<XmppIncomingCall?>,
    earlyCandidateQueue: MutableList<Triple<String, Int, String>>,
    lastReceivedOfferSdpState: MutableState<String?>
) {
    // Each `by` delegate reads .value on every access and writes .value on assignment. Lambdas
    // below therefore see the current value when they run, not the value at composition time.
    var isAuthenticated by isAuthenticatedState
    var activeConversation by activeConversationState
    var connectionConfig by connectionConfigState

    var isSettingsOpen by isSettingsOpenState

    var themeMode by themeModeState
    var isOled by isOledState
    var selectedAccent by selectedAccentState
    var isMonochromeIcons by isMonochromeIconsState

    var userAvatarPath by userAvatarPathState
    var userNickname by userNicknameState
    var userStatusText by userStatusTextState
    var fullScreenAvatarPreviewUrl by fullScreenAvatarPreviewUrlState

    var showArchivedChatsScreen by showArchivedChatsScreenState

    // Read-only views: conversations comes from the repository's live list, and this file never
    // assigns it.
    val conversations by conversationsState

    // At most one target per action; a non-null value opens the matching dialog further down, and
    // writing null closes it.
    var chatToRename by chatToRenameState
    var chatToDelete by chatToDeleteState
    var chatToMute by chatToMuteState

    // Shared call bookkeeping. lastCallInitiateTime drives the 2.5 s repeat-tap guard,
    // activeCallSid and activeCallTargetJid mark a call in progress for the guard and for the
    // end-call notification, and callIsOutgoing records which side started the call.
    var lastCallInitiateTime by lastCallInitiateTimeState
    var activeCallSid by activeCallSidState
    var activeCallTargetJid by activeCallTargetJidState
    var callIsOutgoing by callIsOutgoingState

    val xmppStatus by xmppStatusState
    var showStatusDialog by showStatusDialogState

    var showMenu by showMenuState
    var showMyQrDialog by showMyQrDialogState
    var showCreateGroupDialog by showCreateGroupDialogState
    var showChangeStatusDialog by showChangeStatusDialogState
    var showCallLogsDialog by showCallLogsDialogState
    var showLogsInStatusDialog by showLogsInStatusDialogState

    // These four are displayed by the log dialog but written elsewhere, which is why they are vals
    // here.
    val uploadLogSuccessUrl by uploadLogSuccessUrlState
    val uploadLogError by uploadLogErrorState

    val diagSending by diagSendingState
    val diagSendStatus by diagSendStatusState

    val searchQuery by searchQueryState
    var selectedTab by selectedTabState
    var selectedFilterChip by selectedFilterChipState
    var showNewChatDialog by showNewChatDialogState
    var groupActionError by groupActionErrorState

    val savedContacts by savedContactsState
    val currentCallSession by currentCallSessionState
    var isCallOverlayMinimized by isCallOverlayMinimizedState
    var callBannerOffsetX by callBannerOffsetXState
    var callBannerOffsetY by callBannerOffsetYState

    // Set from outside this function when a call offer arrives. Accepting or declining writes it
    // back to null, which closes the prompt.
    var incomingCallSession by incomingCallSessionState
    val lastReceivedOfferSdp by lastReceivedOfferSdpState

    // The first true branch wins. An unauthenticated user never sees settings or a chat even if
    // those flags are still set from a previous session, and settings hide an open chat without
    // clearing it.
    when {
        !isAuthenticated -> {
            // On success the callback clears any chat left from the previous account. It reloads
            // the stored config, or keeps the in-memory one when there is no settings repository,
            // and replaces only userJid. The repository is switched to the new account before
            // isAuthenticated flips, so the screens composed next read the new user's data.
            AuthScreen(
                xmppClient = xmppClient,
                settingsRepository = settingsRepository,
                proxyManager = proxyManager,
                onAuthenticated = { newJid ->
                    activeConversation = null
                    val savedConfig = settingsRepository?.loadConnectionConfig() ?: connectionConfig
                    connectionConfig = savedConfig.copy(userJid = newJid)
                    chatRepository.switchUser(newJid)
                    isAuthenticated = true
                },
                themeConfig = themeConfig
            )
        }
        isSettingsOpen -> {
            // Back closes settings only; no other state is reset.
            PlatformBackHandler { isSettingsOpen = false }
            // Each callback updates the in-memory state first and then persists it. With a null
            // settingsRepository the change lasts only for this process.
            BridgeSettingsWrapper(
                themeConfig = themeConfig,
                isDark = isDark,
                themeMode = themeMode,
                isOled = isOled,
                selectedAccent = selectedAccent,
                isMonochromeIcons = isMonochromeIcons,
                connectionConfig = connectionConfig,
                effectiveCarrierState = effectiveCarrierState,
                xmppClient = xmppClient,
                settingsRepository = settingsRepository,
                chatRepository = chatRepository,
                mediaPicker = mediaPicker,
                userAvatarPath = userAvatarPath,
                userNickname = userNickname,
                userStatusText = userStatusText,
                onThemeChange = { mode, oled ->
                    themeMode = mode
                    isOled = oled
                    settingsRepository?.saveThemeMode(mode)
                    settingsRepository?.saveIsOled(oled)
                },
                onAccentChange = { color ->
                    selectedAccent = color
                    settingsRepository?.saveAccent(color.value.toLong())
                },
                onMonochromeChange = { mono ->
                    isMonochromeIcons = mono
                    settingsRepository?.saveIsMonochromeIcons(mono)
                },
                onConfigChange = { cfg ->
                    connectionConfig = cfg
                    settingsRepository?.saveConnectionConfig(cfg)
                },
                onLogout = {
                    settingsRepository?.logout()
                    xmppClient.disconnect()
                    isAuthenticated = false
                    isSettingsOpen = false
                },
                onAvatarSelect = { newPath ->
                    coroutineScope.launch {
                        // userAvatarPath becomes the prepared local JPEG (or the picked path), and
                        // the JPEG is published as the account's avatar.
                        publishAvatar(mediaPicker, newPath, settingsRepository, xmppClient, userAvatarPathState)
                    }
                },
                onNicknameChange = { newNick ->
                    userNickname = newNick
                    settingsRepository?.saveUserNickname(newNick)
                    coroutineScope.launch {
                        // The status-text holder itself is passed, not its value, so the presence
                        // sent carries whatever status is current when the coroutine runs.
                        sendNickPresence(xmppClient, newNick, userStatusTextState)
                    }
                },
                onStatusChange = { newStatus ->
                    userStatusText = newStatus
                    settingsRepository?.saveUserStatusText(newStatus)
                    coroutineScope.launch {
                        // The nickname is captured as a value at click time, unlike the nickname
                        // path above, which passes the status holder.
                        publishStatus(xmppClient, newStatus, userNickname)
                    }
                },
                onAvatarPreview = { urlOrPath ->
                    fullScreenAvatarPreviewUrl = urlOrPath
                },
                onClose = { isSettingsOpen = false }
            )
        }
        // The archive screen filters the live list on each recomposition, so a chat unarchived
        // here leaves the list as soon as the repository emits the change.
        showArchivedChatsScreen -> {
            PlatformBackHandler { showArchivedChatsScreen = false }
            Scaffold(
                containerColor = themeConfig.background,
                topBar = {
                    TopAppBar(
                        title = { Text("Архив", color = themeConfig.text, fontWeight = FontWeight.SemiBold) },
                        navigationIcon = {
                            IconButton(onClick = { showArchivedChatsScreen = false }) {
                                // The top-bar back arrow and the system back handler above both
                                // just clear the flag.
                                Icon(PlatformIcons.ArrowBack, contentDescription = "Back", tint = themeConfig.text)
                            }
                        },
                        colors = TopAppBarDefaults.topAppBarColors(
                            containerColor = themeConfig.background,
                            titleContentColor = themeConfig.text,
                            navigationIconContentColor = themeConfig.text
                        )
                    )
                }
            ) { innerPad ->
                val archived = conversations.filter { it.isArchived }
                // Empty case: a centred placeholder text replaces the list, so ChatListScreen is
                // never given an empty list from this branch.
                if (archived.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize().padding(innerPad), contentAlignment = Alignment.Center) {
                        Text(
                            text = "Архив пуст",
                            color = themeConfig.text.copy(alpha = 0.5f),
                            fontSize = 15.sp
                        )
                    }
                } else {
                    // Here onToggleArchive always unarchives, whatever flag the list passes, and
                    // onNewChat does nothing. Mute, delete and rename only set the dialog targets
                    // that the dialogs below act on.
                    ChatListScreen(
                        conversations = archived,
                        onOpenChat = { conv ->
                            chatRepository.setActiveConversation(conv.id)
                            activeConversation = conv
                        },
                        onNewChat = { },
                        themeConfig = themeConfig,
                        avatarUrlProvider = { id -> xmppClient.getOrFetchAvatarUrl(id) },
                        onShowAvatarPreview = { urlOrPath -> fullScreenAvatarPreviewUrl = urlOrPath },
                        onToggleArchive = { conv, _ ->
                            chatRepository.setArchived(conv.id, false)
                        },
                        onToggleMute = { conv, _ -> chatToMute = conv },
                        onMarkRead = { conv ->
                            chatRepository.markAsRead(conv.id)
                        },
                        onDelete = { conv -> chatToDelete = conv },
                        onSettings = { conv -> chatToRename = conv },
                        modifier = Modifier.padding(innerPad)
                    )
                }
            }
        }
        // Open chat. A chat opened from the archive screen also lands here, because this branch
        // comes after showArchivedChatsScreen; the archive branch must be false for the chat to
        // show.
        activeConversation != null -> {
            // Back clears the repository's active id and the local holder in the same order that
            // onBack below uses.
            PlatformBackHandler {
                chatRepository.setActiveConversation(null)
                activeConversation = null
            }
            val targetId = activeConversation?.id
            // This runs once per opened id. The held object is replaced only when the stored
            // contactJid differs. Other field differences are ignored here, and unchanged data
            // causes no state write.
            LaunchedEffect(targetId) {
                if (targetId != null) {
                    val repoConv = chatRepository.getConversationById(targetId)
                    if (repoConv != null) {
                        if (repoConv.contactJid != activeConversation?.contactJid) {
                            activeConversation = repoConv
                        }
                    }
                }
            }
            // The `!!` holds because this branch runs only while activeConversation is non-null.
            // The live list entry is preferred because it reflects renames, mutes and other
            // changes stored after the chat was opened.
            val refreshedConv = conversations.find { it.id == activeConversation!!.id }
            // A chat absent from the live list does not close the room by itself; the effect below
            // asks the repository again first.
            val isOrphaned = refreshedConv == null
            val activeId = activeConversation?.id

            // Restarts whenever the orphan flag or the open id changes. The chat is closed only
            // when both the live list and a direct repository lookup miss it, for example after it
            // was deleted elsewhere.
            LaunchedEffect(isOrphaned, activeId) {
                if (isOrphaned) {
                    val checked = chatRepository.getConversationById(activeId ?: "")
                    if (checked == null) {
                        chatRepository.setActiveConversation(null)
                        activeConversation = null
                    }
                }
            }

            // While the orphan check is pending, the room keeps showing the last held object
            // instead of dropping to null.
            val displayedConv = refreshedConv ?: activeConversation!!
            ChatRoom(
                conversation = displayedConv,
                chatRepository = chatRepository,
                omemoManager = omemoManager,
                client = xmppClient,
                proxyManager = proxyManager,
                mediaPicker = mediaPicker,
                isMonochromeIcons = isMonochromeIcons,
                theme = themeConfig,
                accountDomain = connectionConfig.accountDomain,
                accountJid = connectionConfig.userJid,
                onStartCall = {
                    if (activeConversation != null) {
                        // Falls back to the conversation id when contactJid is blank. The call
                        // proceeds only if the chosen value contains "@".
                        val targetJid = activeConversation!!.contactJid.ifBlank { activeConversation!!.id }
                        val currentTime = currentTimeMillis()
                        // Three guards, checked together. A tap within 2500 ms of the last
                        // accepted attempt is ignored (last at 10 000 ms, tap at 12 000 ms: 2000 <
                        // 2500, ignored; tap at 12 600 ms: allowed). A stored sid means this
                        // screen already has a call, and callManager.isCalling() covers calls the
                        // manager knows about.
                        if (currentTime - lastCallInitiateTime < 2500 || activeCallSid != null || callManager.isCalling()) {
                            BridgeLog.w("BridgeApp", "Ignoring duplicate/concurrent audio call attempt")
                        } else {
                            // The timestamp is stored before the "@" check, so a target without
                            // "@" still starts a new 2.5 s window even though no call is placed.
                            lastCallInitiateTime = currentTime
                            if (targetJid.contains("@")) {
                                // Session id format "call_<millis>_<n>", where n is drawn from
                                // 1000..9999 inclusive. The id is kept only for the end-call
                                // notification and is not passed to startCall.
                                val sid = "call_${currentTimeMillis()}_${(1000..9999).random()}"
                                activeCallTargetJid = targetJid
                                activeCallSid = sid
                                // The dial tone starts before the manager begins the call. The
                                // end-call handlers stop it through soundManager.stopAll().
                                soundManager.startOutgoingDialTone()
                                callIsOutgoing = true
                                // The conversation id, not targetJid, is given to startCall. The
                                // final true matches the outgoing flag set just above; the accept
                                // path in the incoming-call dialog passes false.
                                callManager.startCall(activeConversation!!.id, activeConversation!!.displayName, CallType.AUDIO, true)
                            }
                        }
                    }
                },
                onStartVideoCall = {
                    if (activeConversation != null) {
                        // Same flow as the audio handler above. Only CallType.VIDEO and the log
                        // text differ, so changes to the guard or the sid format must be made in
                        // both handlers and in BridgeAppTabs.
                        val targetJid = activeConversation!!.contactJid.ifBlank { activeConversation!!.id }
                        val currentTime = currentTimeMillis()
                        if (currentTime - lastCallInitiateTime < 2500 || activeCallSid != null || callManager.isCalling()) {
                            BridgeLog.w("BridgeApp", "Ignoring duplicate/concurrent video call attempt")
                        } else {
                            lastCallInitiateTime = currentTime
                            if (targetJid.contains("@")) {
                                val sid = "call_${currentTimeMillis()}_${(1000..9999).random()}"
                                activeCallTargetJid = targetJid
                                activeCallSid = sid
                                soundManager.startOutgoingDialTone()
                                callIsOutgoing = true
                                callManager.startCall(activeConversation!!.id, activeConversation!!.displayName, CallType.VIDEO, true)
                            }
                        }
                    }
                },
                onBack = {
                    chatRepository.setActiveConversation(null)
                    activeConversation = null
                }
            )
        }
        else -> {
            // Main screen. The top section, bottom tab bar and floating button all read and write
            // the same selectedTab holder, so switching tabs changes the list, the action row and
            // the button target together.
            Scaffold(
                containerColor = themeConfig.background,
                topBar = {
                    BridgeAppTopSection(
                        config = themeConfig,
                        selectedTab = selectedTabState,
                        searchQuery = searchQueryState,
                        selectedFilterChip = selectedFilterChipState,
                        xmppStatus = xmppStatusState,
                        showStatusDialog = showStatusDialogState,
                        showLogsInStatusDialog = showLogsInStatusDialogState,
                        diagSending = diagSendingState,
                        diagSendStatus = diagSendStatusState,
                        uploadLogSuccessUrl = uploadLogSuccessUrlState,
                        uploadLogError = uploadLogErrorState,
                        showMyQrDialog = showMyQrDialogState,
                        showMenu = showMenuState,
                        isSettingsOpen = isSettingsOpenState,
                        showCreateGroupDialog = showCreateGroupDialogState,
                        connectionConfig = connectionConfigState,
                        settingsRepository = settingsRepository,
                        chatRepository = chatRepository,
                        xmppClient = xmppClient,
                        coroutineScope = coroutineScope,
                        proxyManager = proxyManager,
                        activeConversation = activeConversationState,
                        showChangeStatusDialog = showChangeStatusDialogState,
                        showCallLogsDialog = showCallLogsDialogState,
                        clipboardManager = clipboardManager,
                        mediaPicker = mediaPicker,
                        sendLogToDeveloper = sendLogToDeveloper,
                        dlgBtnFg = dlgBtnFg,
                        dlgBtnBg = dlgBtnBg,
                        dlgDanger = dlgDanger,
                        dlgOk = dlgOk
                    )
                },
                bottomBar = {
                    NavigationBar(
                        containerColor = themeConfig.background,
                        modifier = Modifier.height(65.dp)
                    ) {
                        // Tab index 0 is the chats list; index 1 is contacts. The bar writes only
                        // these two values.
                        NavigationBarItem(
                            selected = selectedTab == 0,
                            onClick = { selectedTab = 0 },
                            icon = { Icon(PlatformIcons.Chat, contentDescription = "Chats", modifier = Modifier.size(16.dp)) },
                            label = { Text("Чаты", fontSize = 10.sp, fontWeight = FontWeight.Normal) },
                            modifier = Modifier.padding(top = 7.dp),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = themeConfig.accent,
                                selectedTextColor = themeConfig.accent,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = themeConfig.text.copy(alpha = 0.5f),
                                unselectedTextColor = themeConfig.text.copy(alpha = 0.5f)
                            )
                        )
                        NavigationBarItem(
                            selected = selectedTab == 1,
                            onClick = { selectedTab = 1 },
                            icon = { Icon(PlatformIcons.ContactPhone, contentDescription = "Contacts", modifier = Modifier.size(16.dp)) },
                            label = { Text("Контакты", fontSize = 10.sp, fontWeight = FontWeight.Normal) },
                            modifier = Modifier.padding(top = 7.dp),
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = themeConfig.accent,
                                selectedTextColor = themeConfig.accent,
                                indicatorColor = Color.Transparent,
                                unselectedIconColor = themeConfig.text.copy(alpha = 0.5f),
                                unselectedTextColor = themeConfig.text.copy(alpha = 0.5f)
                            )
                        )
                    }
                },
                floatingActionButton = {
                    if (selectedTab == 1) {
                        // On the contacts tab the floating button opens the new-chat dialog; on
                        // any other tab it opens group creation.
                        FloatingActionButton(
                            onClick = { showNewChatDialog = true },
                            containerColor = themeConfig.accent,
                            contentColor = themeConfig.text
                        ) {
                            Icon(PlatformIcons.Add, contentDescription = "New Chat")
                        }
                    } else {
                        FloatingActionButton(
                            onClick = { showCreateGroupDialog = true },
                            containerColor = themeConfig.accent,
                            contentColor = themeConfig.text
                        ) {
                            Icon(PlatformIcons.Add, contentDescription = "Создать группу")
                        }
                    }
                }
            ) { innerPad ->
                val pinStorage = remember { InChatPinStorage(chatRepository) }
                // Both storages are remembered without a key, so they are built once for as long
                // as this content stays in composition, even if a different chatRepository is
                // passed later.
                val actionStorage = remember { InChatActionStorage(chatRepository) }
                // Archived chats are removed, then pinned chats are moved to the front.
                // sortedByDescending is stable, so within the pinned and unpinned groups the
                // repository order is kept; for example, [A, B(pinned), C, D(pinned)] becomes [B,
                // D, A, C]. Recomputed only when the list instance changes.
                val pinnedActiveConv = remember(conversations) { conversations.filter { !it.isArchived }.sortedByDescending { it.isPinned } }

                // Layout: an archive entry, then a tab-specific action row, then the list for the
                // selected tab.
                Column(modifier = Modifier.padding(innerPad).fillMaxSize()) {
                    ListItem(
                        headlineContent = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "Архив",
                                    color = themeConfig.accent,
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = 14.5.sp
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Starts at 0 until the flow emits. The count is drawn only when
                                // it is positive, so an empty archive shows the label alone.
                                val archivedCount by chatRepository.getArchivedCount().collectAsState(initial = 0)
                                if (archivedCount > 0) {
                                    Text(
                                        text = archivedCount.toString(),
                                        color = themeConfig.mutedText,
                                        fontSize = 13.sp
                                    )
                                }
                            }
                        },
                        leadingContent = {
                            CircleIconButton(
                                icon = PlatformIcons.Archive,
                                contentDescription = "Archive",
                                containerColor = themeConfig.accent.copy(alpha = 0.25f),
                                contentColor = themeConfig.accent,
                                size = 40.dp,
                                onClick = { }
                            )
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = Color.Transparent,
                            headlineColor = themeConfig.accent
                        ),
                        modifier = Modifier.clickable {
                            // The whole row is clickable and opens the archive screen. The round
                            // icon's own onClick does nothing.
                            showArchivedChatsScreen = true
                        }
                    )

                    // The action row swaps with the tab: on chats it creates a group; otherwise it
                    // opens the new-chat dialog. This is the opposite pairing to the floating
                    // button.
                    if (selectedTab == 0) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    text = "Создать группу",
                                    color = themeConfig.text.copy(alpha = 0.88f),
                                    fontWeight = FontWeight.Normal,
                                    fontSize = 14.sp
                                )
                            },
                            leadingContent = {
                                Icon(
                                    imageVector = PlatformIcons.Groups,
                                    contentDescription = "Создать группу",
                                    tint = themeConfig.text.copy(alpha = 0.88f),
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            colors = ListItemDefaults.colors(
                                containerColor = Color.Transparent
                            ),
                            modifier = Modifier.clickable {
                                showCreateGroupDialog = true
                            }
                        )
                    } else {
                        ListItem(
                            headlineContent = {
                                Text(
                                    text = "Новый чат",
                                    color = themeConfig.text.copy(alpha = 0.88f),
                                    fontWeight = FontWeight.Normal,
                                    fontSize = 14.sp
                                )
                            },
                            leadingContent = {
                                Icon(
                                    imageVector = PlatformIcons.Add,
                                    contentDescription = "Создать чат",
                                    tint = themeConfig.text.copy(alpha = 0.88f),
                                    modifier = Modifier.size(20.dp)
                                )
                            },
                            colors = ListItemDefaults.colors(
                                containerColor = Color.Transparent
                            ),
                            modifier = Modifier.clickable {
                                showNewChatDialog = true
                            }
                        )
                    }

                    if (selectedTab == 1) {
                        // The contacts tab receives the full conversation list, archived chats
                        // included, unlike the chats tab.
                        ActiveContactsScreen(
                            chats = conversations,
                            pinStorage = pinStorage,
                            onContactClick = { chatRecord ->
                                chatRepository.setActiveConversation(chatRecord.id)
                                activeConversation = chatRecord
                            },
                            modifier = Modifier.fillMaxSize(),
                            themeConfig = themeConfig,
                            avatarUrlProvider = { id -> xmppClient.getOrFetchAvatarUrl(id) },
                            onShowAvatarPreview = { urlOrPath -> fullScreenAvatarPreviewUrl = urlOrPath },
                            onDeleteChat = { chatRecord -> chatToDelete = chatRecord },
                            xmppClient = xmppClient,
                            accountDomain = connectionConfig.accountDomain
                        )
                    } else {
                        // Maps the chip index written by the top section's FilterChips to the name
                        // the list expects; any index outside 0..3 falls back to "all".
                        val selectedFilterName = when (selectedFilterChip) {
                            0 -> "all"
                            1 -> "groups"
                            2 -> "bots"
                            3 -> "channels"
                            else -> "all"
                        }

                        // Only this list also un-minimizes the call manager's view when a chat is
                        // opened. Archive here always sets archived to true, the mirror of the
                        // archive screen.
                        PinnedChatListScreen(
                            chats = pinnedActiveConv,
                            pinStorage = pinStorage,
                            actionStorage = actionStorage,
                            chatTabType = "default",
                            chatFilter = selectedFilterName,
                            searchQuery = searchQuery,
                            onChatClick = { chatRecord ->
                                callManager.setMinimized(false)
                                chatRepository.setActiveConversation(chatRecord.id)
                                activeConversation = chatRecord
                            },
                            modifier = Modifier.fillMaxSize(),
                            themeConfig = themeConfig,
                            avatarUrlProvider = { id -> xmppClient.getOrFetchAvatarUrl(id) },
                            onShowAvatarPreview = { urlOrPath -> fullScreenAvatarPreviewUrl = urlOrPath },
                            onToggleArchive = { chatRecord, _ ->
                                chatRepository.setArchived(chatRecord.id, true)
                            },
                            onToggleMute = { chatRecord, _ -> chatToMute = chatRecord },
                            onDelete = { chatRecord -> chatToDelete = chatRecord },
                            onSettings = { chatRecord -> chatToRename = chatRecord }
                        )
                    }
                }
            }
        }
    }

    // ═══════════════════════════ DIALOGS ═══════════════════════════

    if (showNewChatDialog) {
        // The JID is trimmed and lowercased before lookup, so "  Bob@Host " and "bob@host" open
        // the same conversation. The local chat is created or fetched and opened at once, while
        // the roster add runs in the background and does not delay the dialog closing.
        NewChatDialog(
            themeConfig = themeConfig,
            accountDomain = connectionConfig.accountDomain,
            onDismiss = { showNewChatDialog = false },
            onChatCreated = { name, jid ->
                val safeJid = jid.trim().lowercase()
                val chat = chatRepository.getOrCreateConversation(safeJid, name)
                coroutineScope.launch {
                    addContactFromDialog(xmppClient, safeJid, name)
                }
                showNewChatDialog = false
                activeConversation = chat
            }
        )
    }

    if (showMyQrDialog) {
        // Shares the signed-in account's JID. The shown name is the part before "@", or the whole
        // string when there is no "@".
        val yourJidForQr = connectionConfig.userJid
        val yourNicknameForQr = yourJidForQr.substringBefore("@")
        ContactQrDialog(
            theme = themeConfig,
            jid = yourJidForQr,
            displayName = yourNicknameForQr,
            accountDomain = connectionConfig.accountDomain,
            onDismiss = { showMyQrDialog = false },
            onShareExternally = { shareText ->
                mediaPicker.shareText(shareText, "Поделиться моим контактом Bridge")
            }
        )
    }

    if (showCallLogsDialog) {
        // Collected only while the dialog is shown, so the log text updates live as new lines are
        // added.
        val callLogsList by BridgeLog.recentLogs.collectAsState()

        // A plain diagnostics viewer: copy, send, or close. Nothing in this dialog changes call
        // state.
        AlertDialog(
            onDismissRequest = { showCallLogsDialog = false },
            confirmButton = {
                // Копирует весь журнал в буфер обмена и закрывает диалог
                Button(
                    onClick = {
                        clipboardManager.setText(AnnotatedString(BridgeLog.recentLogs.value.joinToString("\n")))
                        showCallLogsDialog = false
                    },
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = dlgBtnBg,
                        contentColor = dlgBtnFg
                    )
                ) {
                    // The copy action reads recentLogs.value at click time, so it can include
                    // lines newer than the snapshot on screen.
                    Icon(PlatformIcons.Copy, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Скопировать в буфер", fontSize = 11.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCallLogsDialog = false }) {
                    Text("Закрыть", color = themeConfig.mutedText)
                }
            },
            title = {
                Text(
                    "XMPP Diagnostic Log",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyLarge,
                    color = themeConfig.text
                )
            },
            text = {
                val snapshotLog = callLogsList.joinToString("\n")
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // A large log stays inside a 300 dp box that scrolls on its own, so the
                    // buttons and status lines below stay visible.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                    ) {
                        Text(
                            text = snapshotLog.ifEmpty { "Логи пусты" },
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.padding(12.dp).heightIn(max = 300.dp).verticalScroll(rememberScrollState())
                        )
                    }

                    // The whole log is sealed and sent, as from the status dialog. The button is
                    // disabled while diagSending is true. The status, URL and error lines are
                    // independent, so several can appear at once.
                    Button(
                        onClick = { sendLogToDeveloper("app") },
                        enabled = !diagSending,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = dlgBtnBg,
                            contentColor = dlgBtnFg
                        )
                    ) {
                        Icon(PlatformIcons.Upload, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Отправить разработчику", fontSize = 11.sp)
                    }

                    // Each line shows only when its value is non-null; clearing them is left to
                    // whatever sets them.
                    diagSendStatus?.let { status ->
                        Text(status, fontSize = 11.sp, color = themeConfig.mutedText)
                    }
                    uploadLogSuccessUrl?.let { url ->
                        Text(url, fontSize = 11.sp, color = dlgOk)
                    }
                    uploadLogError?.let { err ->
                        Text(err, fontSize = 11.sp, color = dlgDanger)
                    }
                }
            },
            containerColor = dlgContainer
        )
    }

    // The rename dialog is shown while a target is set. The text field is seeded from the chat's
    // current name and reset whenever a different chat id is chosen, because remember is keyed on
    // cr.id.
    chatToRename?.let { cr ->
        var name by remember(cr.id) { mutableStateOf(cr.displayName) }
        AlertDialog(
            onDismissRequest = { chatToRename = null },
            title = { Text("Переименовать чат", fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Новое имя") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (name.isNotBlank()) {
                            // Blank input can neither be saved nor enable the button. Surrounding
                            // spaces are trimmed from the saved name, and the dialog stays open
                            // until a valid name is saved or the user cancels.
                            chatRepository.renameConversation(cr.id, name.trim())
                            chatToRename = null
                        }
                    },
                    enabled = name.isNotBlank()
                ) {
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { chatToRename = null }) { Text("Отмена") }
            }
        )
    }

    // This dialog only mutes; unmuting is in the chat list's menu. The confirm slot is empty; the
    // actions sit in the body: off until switched back on, or for a period (MuteOptionsContent).
    chatToMute?.let { cm ->
        AlertDialog(
            containerColor = themeConfig.surface,
            onDismissRequest = { chatToMute = null },
            title = { Text("Уведомления для чата ${cm.displayName}", fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    // The first button mutes with the MUTED_FOREVER value. MuteOptionsContent gets
                    // chatToMuteState too, sharing this dialog's target holder.
                    Text("Если отключить уведомления для чата ${cm.displayName}, вы больше не будете получать оповещения до ручного включения", color = themeConfig.mutedText)
                    Button(
                        onClick = {
                            chatRepository.setMuted(cm.id, MUTED_FOREVER)
                            chatToMute = null
                        }
                    ) { Text("Отключить") }
                    MuteOptionsContent(themeConfig, chatRepository, cm, chatToMuteState)
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { chatToMute = null }) { Text("Отмена") }
            }
        )
    }

    // Delete removes local data synchronously, then asks the XMPP client to delete in the
    // background; the dialog closes without waiting for the network result.
    chatToDelete?.let { cd ->
        AlertDialog(
            onDismissRequest = { chatToDelete = null },
            title = { Text("Удалить чат", fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = { Text("Удалить локальные чаты с ${cd.displayName}?", color = themeConfig.mutedText) },
            confirmButton = {
                Button(
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError),
                    onClick = {
                        chatRepository.deleteConversation(cd.id)
                        coroutineScope.launch {
                            xmppClient.deleteConversation(cd)
                        }
                        chatToDelete = null
                    }
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { chatToDelete = null }) { Text("Отмена") }
            }
        )
    }

    // The update prompt is shown only to signed-in users. Changing refreshKey to a new
    // resumeTrigger value lets it check again after the app resumes.
    if (isAuthenticated) {
        AutoUpdatePrompt(
            theme = themeConfig,
            refreshKey = resumeTrigger
        )
    }

    // Shows the message that the group-creation coroutine stores on failure; OK or dismissal
    // clears it.
    groupActionError?.let { errorMessage ->
        AlertDialog(
            containerColor = themeConfig.surface,
            onDismissRequest = { groupActionError = null },
            title = { Text("Ошибка", fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = {
                Text(
                    text = errorMessage,
                    color = themeConfig.text.copy(alpha = 0.85f)
                )
            },
            confirmButton = {
                TextButton(onClick = { groupActionError = null }) { Text("ОК") }
            }
        )
    }

    // The form state is remembered inside this if, so it is discarded when the dialog closes;
    // reopening starts with empty fields and no selection.
    if (showCreateGroupDialog) {
        var groupName by remember { mutableStateOf("") }
        var groupSearch by remember { mutableStateOf("") }
        var groupDesc by remember { mutableStateOf("") }
        val selectedJids = remember { mutableStateListOf<String>() }

        // Builds the invite candidates: direct (non-group) chats whose JID contains "@", then
        // saved contacts. Each JID is reduced to its bare, lowercased form, so "Alice@Host/phone"
        // becomes "alice@host". Duplicates are dropped by that bare form, and conversations are
        // added first, so their display names win over saved-contact names.
        val allAvailableContacts = remember(conversations, savedContacts) {
            val uniqueJids = mutableSetOf<String>()
            val rawList = mutableListOf<Pair<String, String>>()

            // Conversation JIDs are checked for "@" before the resource is cut; saved contacts are
            // checked after, in the branch below.
            conversations.filter { !it.isGroup && it.contactJid.contains("@") }.forEach { conv ->
                val safeJid = conv.contactJid.substringBefore("/").lowercase()
                if (uniqueJids.add(safeJid)) {
                    rawList.add(conv.displayName to safeJid)
                }
            }

            savedContacts.forEach { sc ->
                val safeJid = sc.jid.substringBefore("/").lowercase()
                if (safeJid.contains("@") && uniqueJids.add(safeJid)) {
                    rawList.add(sc.displayName to safeJid)
                }
            }
            rawList
        }

        // A blank search shows every candidate; otherwise the match is a case-insensitive
        // substring test on name or JID. For example, "ali" matches ("Alice", "a@x") and ("Bob",
        // "alina@x").
        val filteredContacts = remember(allAvailableContacts, groupSearch) {
            val query = groupSearch.trim().lowercase()
            if (query.isBlank()) {
                allAvailableContacts
            } else {
                allAvailableContacts.filter { (name, jid) ->
                    name.lowercase().contains(query) || jid.lowercase().contains(query)
                }
            }
        }

        AlertDialog(
            containerColor = themeConfig.surface,
            onDismissRequest = { showCreateGroupDialog = false },
            title = { Text("Создать группу или канал", fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // weight(1f) gives the scrolling form the space left over, so the selection
                    // count below it stays visible however many contacts are listed.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                    ) {
                        OutlinedTextField(
                            value = groupName,
                            onValueChange = { groupName = it },
                            label = { Text("Название (обязательно)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedTextField(
                            value = groupDesc,
                            onValueChange = { groupDesc = it },
                            label = { Text("Описание (необязательно)") },
                            singleLine = false,
                            maxLines = 3,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            "Приглашение контактов в группу",
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 14.sp,
                            color = themeConfig.text
                        )
                        Spacer(modifier = Modifier.height(8.dp))

                        OutlinedTextField(
                            value = groupSearch,
                            onValueChange = { groupSearch = it },
                            label = { Text("Поиск по имени или JID") },
                            leadingIcon = { Icon(PlatformIcons.Search, contentDescription = null) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        Column {
                            if (filteredContacts.isEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(120.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = "Контакты не найдены",
                                        color = themeConfig.mutedText,
                                        fontSize = 13.sp
                                    )
                                }
                            } else {
                                // A selection is kept by JID in selectedJids, independent of the
                                // filter. Contacts hidden by a later search stay selected and are
                                // counted.
                                filteredContacts.forEach { (name, jid) ->
                                    val isSelected = jid in selectedJids
                                    ListItem(
                                        headlineContent = { Text(name, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = themeConfig.text) },
                                        supportingContent = { Text(jid, fontSize = 11.sp, color = themeConfig.mutedText) },
                                        leadingContent = {
                                            Checkbox(
                                                checked = isSelected,
                                                onCheckedChange = { checked ->
                                                    if (checked) selectedJids.add(jid) else selectedJids.remove(jid)
                                                }
                                            )
                                        },
                                        modifier = Modifier.fillMaxWidth().clickable {
                                            // Tapping the row toggles the same list that the
                                            // checkbox writes, so both controls stay in step.
                                            if (isSelected) selectedJids.remove(jid) else selectedJids.add(jid)
                                        },
                                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Выбрано: ${selectedJids.size} чел.",
                        fontSize = 12.sp,
                        color = themeConfig.mutedText,
                        fontWeight = FontWeight.Medium
                    )
                }
            },
            confirmButton = {
                Button(
                    enabled = groupName.isNotBlank(),
                    onClick = {
                        val roomName = groupName.trim()
                        val members = selectedJids.toList()

                        coroutineScope.launch {
                            // The dialog closes before the network call, so the user sees the chat
                            // or the error dialog and never a frozen form.
                            showCreateGroupDialog = false
                            try {
                                // Members may be an empty list. A null result throws at !!, and
                                // that exception is caught below like any other failure, so only a
                                // returned group is opened.
                                val dbConv = chatRepository.createRealGroup(roomName, members)!!
                                chatRepository.setActiveConversation(dbConv.id)
                                activeConversation = dbConv
                            } catch (e: Exception) {
                                // Falls back to a fixed message when the exception has no message
                                // text.
                                groupActionError = e.message ?: "Не удалось создать группу"
                            }
                        }
                    }
                ) {
                    Text("Создать", color = themeConfig.text, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showCreateGroupDialog = false }) {
                    Text("Отмена", color = themeConfig.text)
                }
            }
        )
    }

    if (showChangeStatusDialog) {
        // Seeded with the current status each time the dialog opens; since the remember sits
        // inside the if, edits are lost on cancel.
        var statusInput by remember { mutableStateOf(userStatusText) }

        AlertDialog(
            onDismissRequest = { showChangeStatusDialog = false },
            title = {
                Text("Изменить статус", fontWeight = FontWeight.Bold, color = themeConfig.text)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("Этот текст отображается в контакт-карточке рядом с вашим именем.", color = themeConfig.mutedText, fontSize = 13.sp)
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = statusInput,
                        onValueChange = { statusInput = it },
                        label = { Text("Статус-текст") },
                        singleLine = false,
                        minLines = 2,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        userStatusText = statusInput
                        settingsRepository?.saveUserStatusText(statusInput)
                        coroutineScope.launch {
                            // The status is published with the nickname current at click time; the
                            // local state and the stored copy are updated first, before the
                            // publish.
                            publishStatus(xmppClient, statusInput, userNickname)
                        }
                        showChangeStatusDialog = false
                    }
                ) {
                    Text("Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { showChangeStatusDialog = false }) { Text("Отмена") }
            }
        )
    }

    // A live call session shows either the full overlay or, when minimized, a draggable banner.
    // The minimized flag outlives the session and is reset to false only by the end-call actions.
    if (currentCallSession != null) {
        if (!isCallOverlayMinimized) {
            // Ending a call stops all sounds first. The peer is notified only when both the sid
            // and the target are known; for a call accepted here they are set inside the accept
            // coroutine. The ids are then cleared, which lets the next call pass the activeCallSid
            // guard.
            CallOverlay(
                session = currentCallSession!!,
                callManager = callManager,
                themeConfig = themeConfig,
                onMinimize = { isCallOverlayMinimized = true },
                onShowCallLogs = { showCallLogsDialog = true },
                onEndCall = {
                    soundManager.stopAll()
                    val sid = activeCallSid
                    val tJid = activeCallTargetJid
                    if (sid != null && tJid != null) {
                        coroutineScope.launch {
                            endCallNotify(xmppClient, tJid, sid)
                        }
                    }
                    activeCallSid = null
                    activeCallTargetJid = null
                    isCallOverlayMinimized = false
                    callManager.endCall()
                }
            )
        } else {
            val session = currentCallSession!!
            // Minutes and seconds are each padded to two digits; 125 seconds gives "02:05", and
            // 3725 seconds gives "62:05", with no hour field.
            val durationText = "${(session.durationSeconds / 60).toString().padStart(2, '0')}:${(session.durationSeconds % 60).toString().padStart(2, '0')}"
            // The saved offset moves the banner while keeping its layout slot. Offsets are in
            // pixels and are truncated with toInt, so -3.7 becomes -3.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .offset { IntOffset(callBannerOffsetX.toInt(), callBannerOffsetY.toInt()) }
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF0F1B12).copy(alpha = 0.95f))
                        .border(1.dp, themeConfig.accent.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                        .pointerInput(Unit) {
                            // Drag deltas add to the stored offsets with no bounds, so the banner
                            // can be dragged partly off screen, and its position is kept between
                            // minimizations.
                            detectDragGestures { _, dragAmount ->
                                callBannerOffsetX += dragAmount.x
                                callBannerOffsetY += dragAmount.y
                            }
                        }
                        .clickable { isCallOverlayMinimized = false }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.weight(1f)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(themeConfig.accent),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (session.type == CallType.VIDEO) "📹" else "📞",
                                fontSize = 16.sp
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column {
                            Text(
                                text = session.displayName,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                            Text(
                                text = "Нажмите для возврата • $durationText",
                                color = themeConfig.successColor(),
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Same end sequence as the overlay's end button, except it notifies through
                    // endCallNotifyFromBanner.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFEF4444))
                            .clickable {
                                soundManager.stopAll()
                                val sid = activeCallSid
                                val tJid = activeCallTargetJid
                                if (sid != null && tJid != null) {
                                    coroutineScope.launch {
                                        endCallNotifyFromBanner(xmppClient, tJid, sid)
                                    }
                                }
                                // The ids are cleared right away, while the notify coroutine above
                                // already captured sid and tJid, so it still sends to the right
                                // peer.
                                activeCallSid = null
                                activeCallTargetJid = null
                                isCallOverlayMinimized = false
                                callManager.endCall()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        WhatsAppEndCallIcon(tint = Color.White, modifier = Modifier.size(18.dp))
                    }
                }
            }
        }
    }

    // Incoming call prompt. Dismissing it by tapping outside or pressing back declines exactly
    // like the decline button: it sends a Jingle session-terminate with a decline reason and logs
    // a declined call.
    if (incomingCallSession != null) {
        val call = incomingCallSession!!

        AlertDialog(
            containerColor = themeConfig.surface,
            onDismissRequest = {
                soundManager.stopAll()
                getPlatformNotificationManager().cancelNotification(9999) // Убираем уведомление из шторки

                val sid = call.sessionId
                val tJid = call.fromJid
                coroutineScope.launch {
                    xmppClient.sendJingle(tJid, sid, "session-terminate", "<reason><decline/></reason>")
                }
                chatRepository.addCallLog(tJid, "Отклонённый ${if (call.isVideo) "видеозвонок" else "аудиозвонок"}", true)
                incomingCallSession = null
            },
            title = {
                Text(
                    text = if (call.isVideo) "Входящий видеозвонок" else "Входящий аудиозвонок",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    color = themeConfig.text
                )
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = call.fromJid, fontWeight = FontWeight.Bold, color = themeConfig.text)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(text = "звонит вам", fontSize = 13.sp, color = themeConfig.mutedText)
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        soundManager.stopAll()
                        getPlatformNotificationManager().cancelNotification(9999) // Убираем уведомление из шторки
                        callIsOutgoing = false

                        val sid = call.sessionId
                        val tJid = call.fromJid
                        coroutineScope.launch {
                            // Order inside the accept coroutine: create the call as incoming
                            // (false), record sid and target so ending it can notify the peer,
                            // apply the stored offer, send the XMPP accept, and finally feed the
                            // queued ICE candidates.
                            callManager.startCall(tJid, tJid, if (call.isVideo) CallType.VIDEO else CallType.AUDIO, false)

                            // Until these two are set the end-call buttons skip the peer
                            // notification, because they require both values.
                            activeCallSid = sid
                            activeCallTargetJid = tJid

                            // Используем сохранённый SDP Offer
                            callManager.acceptCall(sessionId = sid, targetJid = tJid, offerSdp = lastReceivedOfferSdp)

                            // incomingCallSession is cleared right after launch, so the prompt
                            // closes before any of this network work finishes.
                            xmppClient.acceptCall(tJid, sid)

                            // Передаём в WebRTC ICE-кандидаты, пришедшие до принятия звонка
                            while (earlyCandidateQueue.isNotEmpty()) {
                                // removeAt(0) drains the queue in arrival order, and it empties
                                // the queue, so stale candidates cannot reach a later call.
                                val ice = earlyCandidateQueue.removeAt(0)
                                callManager.addIceCandidate(ice.first, ice.second, ice.third)
                            }
                        }
                        incomingCallSession = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
                ) {
                    Icon(PlatformIcons.Call, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Принять")
                }
            },
            dismissButton = {
                Button(
                    onClick = {
                        soundManager.stopAll()
                        getPlatformNotificationManager().cancelNotification(9999) // Убираем уведомление из шторки

                        val sid = call.sessionId
                        val tJid = call.fromJid
                        coroutineScope.launch {
                            xmppClient.sendJingle(tJid, sid, "session-terminate", "<reason><decline/></reason>")
                        }
                        chatRepository.addCallLog(tJid, "Отклонённый ${if (call.isVideo) "видеозвонок" else "аудиозвонок"}", true)
                        incomingCallSession = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Icon(PlatformIcons.CallEnd, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    Text("Отклонить")
                }
            }
        )
    }

    // The picker lists every conversation, including archived ones. When the shared content
    // carries both text and files, all are sent: the text in the background, the files through
    // the media picker. The chat then opens and the shared content is cleared. Dismissing clears
    // the content without sending anything.
    if (incomingSharedContent != null) {
        AlertDialog(
            containerColor = themeConfig.surface,
            onDismissRequest = { onClearSharedContent?.invoke() },
            title = { Text("Поделиться внутри Bridge IM", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Bold, color = themeConfig.text) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "Выберите чат, чтобы отправить медиафайл.",
                        fontSize = 13.sp,
                        color = themeConfig.mutedText
                    )
                    // One button per conversation, in the live list's order. A conversation with a
                    // blank contactJid shows an empty second line.
                    conversations.forEach { chat ->
                        Button(
                            onClick = {
                                incomingSharedContent.text?.let { txt ->
                                    coroutineScope.launch {
                                        // The text is sent in its own coroutine, while the files
                                        // are handed to the media picker in the click itself; the
                                        // chat opens without waiting for either.
                                        chatRepository.sendMessage(chat.id, txt)
                                    }
                                }
                                // Every shared file (ACTION_SEND_MULTIPLE carries several).
                                incomingSharedContent.uris.forEach {
                                    mediaPicker.sendMediaFile(chat.id, it)
                                }
                                chatRepository.setActiveConversation(chat.id)
                                activeConversation = chat
                                onClearSharedContent?.invoke()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = themeConfig.surface.copy(alpha = 0.7f),
                                contentColor = themeConfig.text
                            )
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Text(text = chat.displayName, fontWeight = FontWeight.Bold, fontSize = 13.sp, color = themeConfig.text)
                                Text(text = chat.contactJid, fontSize = 10.sp, color = themeConfig.mutedText)
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { onClearSharedContent?.invoke() }) { Text("Отмена") }
            }
        )
    }

    // The full-screen preview is composed last, so within this parent it draws over the screen and
    // the call banner. Back, a tap on the image, or the arrow all clear the url.
    if (fullScreenAvatarPreviewUrl != null) {
        PlatformBackHandler { fullScreenAvatarPreviewUrl = null }
        // The `!!` holds because this block runs only when the url is non-null; the captured value
        // keeps the save and share buttons pointed at the image shown.
        val urlToPreview = fullScreenAvatarPreviewUrl!!

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // The image fills the screen and the tap to close covers all of it; the button row
            // below is drawn on top, so its icons get their own taps.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { fullScreenAvatarPreviewUrl = null },
                contentAlignment = Alignment.Center
            ) {
                PlatformAsyncImage(
                    urlOrPath = urlToPreview,
                    contentDescription = "Аватар на весь экран",
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Кнопка назад
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { fullScreenAvatarPreviewUrl = null }) {
                    Icon(PlatformIcons.ArrowBack, "Назад", tint = Color.White)
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The file name gets the current millisecond time, giving each save a new
                    // name.
                    IconButton(
                        onClick = {
                            mediaPicker.saveMediaToGallery(urlToPreview, "Avatar_${currentTimeMillis()}.jpg")
                        }
                    ) {
                        Icon(PlatformIcons.FileDownload, "Сохранить в галерею", tint = Color.White, modifier = Modifier.size(24.dp))
                    }

                    IconButton(
                        onClick = {
                            mediaPicker.shareImageFile(urlToPreview, "Поделиться аватаром")
                        }
                    ) {
                        Icon(PlatformIcons.Upload, "Поделиться аватаром в другие приложения", tint = Color.White, modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    }
}

/**
 * Draws the main-screen header: the app bar, the connection-status dialog, the search box and, on
 * the chats tab, the filter chips. It takes the caller's MutableState holders rather than values
 * and writes .value directly, so edits here reach the list composed in the Scaffold body.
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
    clipboardManager: ClipboardManager,
    mediaPicker: PlatformMediaPicker,
    sendLogToDeveloper: (String) -> Unit,
    dlgBtnFg: Color,
    dlgBtnBg: Color,
    dlgDanger: Color,
    dlgOk: Color
) {
    Column(modifier = Modifier.background(config.surface)) {
        // ─── Material 3 TopAppBar ─────────────────────────────────────────────
        val topBarBg = config.surface
        // The title shows connection status and opens the status dialog; the actions hold the
        // overflow menu and the shortcuts that set the other dialog flags.
        TopAppBar(
            title = {
                AppBarTitle(
                    themeConfig = config,
                    xmppStatus = xmppStatus,
                    showStatusDialog = showStatusDialog,
                    connectionConfig = connectionConfig
                )
            },
            actions = {
                AppBarActions(
                    themeConfig = config,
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
            // This when is an expression over the enum, so adding a connection status will not
            // compile until it gets a colour here. CONNECTING and AUTHENTICATING share one colour.
            val statusColor = when (xmppStatus.value) {
                XmppConnectionStatus.CONNECTED -> config.successColor()
                XmppConnectionStatus.CONNECTING -> Color(0xFFEAB308)
                XmppConnectionStatus.AUTHENTICATING -> Color(0xFFEAB308)
                XmppConnectionStatus.ERROR -> Color(0xFFEF4444)
                XmppConnectionStatus.DISCONNECTED -> Color.Gray
            }
            // The same collected log state is handed to both the title row and the body, so both
            // read one snapshot per recomposition.
            val recentLogs = BridgeLog.recentLogs.collectAsState()
            // Dismissal also hides the log section, so the next time the dialog opens it starts
            // with logs collapsed.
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
        // Three backgrounds: one for Matrix mode, the light-field colour in light themes, and a
        // fixed dark colour otherwise.
        val searchBg = when {
            isMatrixMode -> Color(0xFF021408)
            !config.isDark -> config.lightField()
            else -> Color(0xFF202C33)
        }
        // 24dp rounded pill; Matrix adds a 1dp green border.
        val searchShape = RoundedCornerShape(24.dp)
        // clip comes before the border and background, so both follow the 24 dp pill. The inner
        // padding is applied last, so it shrinks only the content.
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
                WhatsAppSearchIcon(
                    tint = config.text.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                // Inline text field — kept compact via BasicTextField.
                BasicTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(
                        color = config.text,
                        fontSize = 15.sp,
                        fontFamily = if (isMatrixMode) FontFamily.Monospace else FontFamily.Default
                    ),
                    singleLine = true,
                    decorationBox = { inner ->
                        if (searchQuery.value.isEmpty()) {
                            // The placeholder is drawn under the inner field and only while the
                            // query is empty, so typing hides it without moving the cursor.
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
                // The clear mark appears only with some query text and resets it to empty, which
                // also brings the placeholder back.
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
            // Chips exist only on the chats tab, but selectedFilterChip keeps its value while
            // another tab is open, so the filter is still in effect on return.
            FilterChips(
                selectedChip = selectedFilterChip.value,
                config = config,
                onChipSelected = { selectedFilterChip.value = it }
            )
        }
    }
}

/**
 * A tab body driven by the same shared holders as BridgeAppContent. Its constructor turns each
 * holder into a private delegated property, so reading or writing selectedTab or
 * activeConversation goes through to the caller's state. invoke draws the chat list, groups, or
 * calls tab for the current index.
 */
internal class BridgeAppTabs(
    private val chatRepository: ChatRepository,
    private val xmppClient: XmppClient,
    private val themeConfig: ColorThemeConfig,
    private val conversations: State<List<ChatConversation>>,
    private val callManager: WebRtcCallManager,
    private val soundManager: PlatformSoundManager,
    selectedTabState: MutableState<Int>,
    selectedFilterChipState: MutableState<Int>,
    searchQueryState: MutableState<String>,
    showNewChatDialogState: MutableState<Boolean>,
    showCreateGroupDialogState: MutableState<Boolean>,
    activeConversationState: MutableState<ChatConversation?>,
    fullScreenAvatarPreviewUrlState: MutableState<String?>,
    chatToRenameState: MutableState<ChatConversation?>,
    chatToDeleteState: MutableState<ChatConversation?>,
    chatToMuteState: MutableState<ChatConversation?>,
    showArchivedChatsScreenState: MutableState<Boolean>,
    private val connectionConfig: MutableState<ServerConnectionConfig>,
    lastCallInitiateTimeState: MutableState<Long>,
    activeCallSidState: MutableState<String?>,
    activeCallTargetJidState: MutableState<String?>,
    callIsOutgoingState: MutableState<Boolean>,
) {
    /**
     * These delegates bind to the holder objects passed in, so each instance stays tied to the
     * holders given at construction.
     */
    private var selectedTab by selectedTabState
    private var selectedFilterChip by selectedFilterChipState
    private var searchQuery by searchQueryState
    private var showNewChatDialog by showNewChatDialogState
    private var showCreateGroupDialog by showCreateGroupDialogState
    private var activeConversation by activeConversationState
    private var fullScreenAvatarPreviewUrl by fullScreenAvatarPreviewUrlState
    private var chatToRename by chatToRenameState
    private var chatToDelete by chatToDeleteState
    private var chatToMute by chatToMuteState
    private var showArchivedChatsScreen by showArchivedChatsScreenState
    private var lastCallInitiateTime by lastCallInitiateTimeState
    private var activeCallSid by activeCallSidState
    private var activeCallTargetJid by activeCallTargetJidState
    private var callIsOutgoing by callIsOutgoingState

    /**
     * Draws the tab body inside the given padding. Index 0 is chats, 1 is groups and 2 is calls;
     * any other index leaves the box empty.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            when (selectedTab) {
                0 -> {
                    // Opening a chat sets the active conversation and marks it read. The mute
                    // request unmutes a chat that is muted right now (by writing 0) and otherwise
                    // opens the mute dialog. Pin and archive write the inverse of the current
                    // flag, and a search result opens only if its conversation is still in the
                    // live list.
                    ChatList(
                        conversations = conversations.value,
                        xmppClient = xmppClient,
                        getMessagesFlow = { chatRepository.getMessagesFlow(it) },
                        onAddChatClick = { showNewChatDialog = true },
                        drafts = chatRepository.getDrafts(),
                        themeConfig = themeConfig,
                        selectedFilterChip = selectedFilterChip,
                        searchQuery = searchQuery,
                        onCreateGroupClick = { showCreateGroupDialog = true },
                        onOpenChat = { chat -> activeConversation = chat; chatRepository.markAsRead(chat.id) },
                        onOpenAvatarPreview = { conversation -> conversation.avatarUrl?.let { if (it.isNotBlank()) fullScreenAvatarPreviewUrl = it } },
                        onDeleteRequest = { chat -> chatToDelete = chat },
                        onRenameRequest = { chat -> chatToRename = chat },
                        onMuteRequest = { chat -> if (chat.isMutedNow(currentTimeMillis())) chatRepository.setMuted(chat.id, 0L) else chatToMute = chat },
                        onPinToggle = { chat -> chatRepository.setPinned(chat.id, !chat.isPinned) },
                        onArchiveToggle = { chat -> chatRepository.setArchived(chat.id, !chat.isArchived) },
                        onArchivedClick = { showArchivedChatsScreen = true },
                        onSearchGlobalRequest = { q -> chatRepository.searchAllMessages(q) },
                        onOpenSearchResult = { r -> conversations.value.find { c -> c.id == r.conversationId }?.let { activeConversation = it; chatRepository.markAsRead(it.id) } }
                    )
                }
                // Groups are chats flagged isGroup, plus any chat whose JID contains "@groups.",
                // whatever its flag says.
                1 -> GroupsScreen(themeConfig = themeConfig, conversations = conversations.value.filter { it.isGroup || it.contactJid.contains("@groups.") }, onCreateGroupClick = { showCreateGroupDialog = true }, onOpenGroup = { groupConv -> activeConversation = groupConv })
                // The tapped name is matched case-insensitively against the display name, the JID
                // local part, or the whole JID, and the first match in list order wins.
                2 -> CallsScreen(themeConfig = themeConfig, onStartCall = { contactName ->
                    // Match the tapped name against display name, JID local part or full JID.
                    val contact = conversations.value.find { conv ->
                        conv.displayName.equals(contactName, ignoreCase = true) ||
                        conv.contactJid.substringBefore("@").equals(contactName, ignoreCase = true) ||
                        conv.contactJid.equals(contactName, ignoreCase = true)
                    }
                    val destJid = contact?.contactJid?.takeIf { it.isNotBlank() }
                        ?: contact?.id
                        ?: if (contactName.contains("@")) contactName else "$contactName@${connectionConfig.value.accountDomain}"

                    // Only start a call for a target that looks like a JID.
                    if (destJid.contains("@")) {
                        // Unlike the chat room handlers, this guard runs only after the "@" test,
                        // so an invalid target does not record a timestamp.
                        val nowStartCall = currentTimeMillis()
                        // Ignore repeated taps and attempts while another call is active.
                        if (nowStartCall - lastCallInitiateTime < 2500L ||
                            activeCallSid != null ||
                            callManager.isCalling()) {
                            BridgeLog.w("BridgeApp", "Ignoring duplicate/concurrent call attempt from Calls tab")
                            // Returning from the lambda label skips the rest of this tap only; the
                            // screen remains as it was.
                            return@CallsScreen
                        }
                        lastCallInitiateTime = nowStartCall

                        // Same "call_<millis>_<n>" shape as the chat-room handlers, so the
                        // end-call actions in BridgeAppContent treat these calls the same way.
                        val sid = "call_" + currentTimeMillis() + "_" + (1000..9999).random()
                        activeCallTargetJid = destJid
                        activeCallSid = sid
                        soundManager.startOutgoingDialTone()
                        callIsOutgoing = true
                        // Without a matched contact, the name shown is the typed text up to "@";
                        // "bob" stays "bob" and "bob@host" becomes "bob". The JID itself is built
                        // above: a contact's non-blank contactJid, else its id, else the typed
                        // text if it has "@", else "bob@" plus the account domain.
                        val displayName = contact?.displayName ?: contactName.substringBefore("@")
                        callManager.startCall(destJid, displayName, CallType.AUDIO, true)
                    }
                })
            }
        }
    }
}
