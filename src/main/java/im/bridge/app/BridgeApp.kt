/*
 * Holds the root composable, which ties the shared XMPP client to the rest of the app and keeps
 * the states every screen reads. BridgeApp loads the saved settings once into remembered states.
 * It then starts keyed effects that reconnect, apply the bridge, follow the open chat, fetch our
 * own avatar, open deep links and route call signalling, and finally hands all of it to
 * BridgeAppContent inside the theme. Outgoing call data flows from the call manager's callbacks
 * into Jingle sends. Incoming Jingle signals flow through onJingleSignal back into the call
 * manager and the shared call states. Those two directions share the active session id, the peer
 * JID and the early ICE candidate queue.
 */
package im.bridge.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager

import im.bridge.crypto.OmemoManager
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.session.BridgeSessionManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.network.xmpp.XmppIncomingCall
import im.bridge.network.xmpp.XmppJingleSignal
import im.bridge.platform.SharedContent
import im.bridge.platform.platformNotificationManager
import im.bridge.platform.rememberPlatformMediaPicker
import im.bridge.qr.parseDeepLinkContact
import im.bridge.sound.PlatformSoundManager
import im.bridge.sound.getPlatformSoundManager
import im.bridge.ui.BridgeTheme
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ThemeMode
import im.bridge.ui.danger
import im.bridge.ui.onButton
import im.bridge.ui.successColor
import im.bridge.webrtc.WebRtcCallManager
import im.bridge.webrtc.rememberPlatformWebRtcCallManager

import kotlinx.coroutines.launch

/** The saved theme as colours: the preset of the mode, with the chosen accent outside Matrix and Beige. */
internal fun themeConfigFor(mode: ThemeMode, isOled: Boolean, accent: Color, systemDark: Boolean): ColorThemeConfig {
    // The OLED flag only chooses between the two dark presets, so it matters for NIGHT, and for
    // SYSTEM when the system is dark.
    val dark = if (isOled) ColorThemeConfig.WhatsAppOled else ColorThemeConfig.WhatsAppDark
    return when (mode) {
        ThemeMode.MATRIX -> ColorThemeConfig.Matrix
        ThemeMode.BEIGE -> ColorThemeConfig.Beige
        ThemeMode.LIGHT -> ColorThemeConfig.WhatsAppLight.copy(accent = accent)
        ThemeMode.NIGHT -> dark.copy(accent = accent)
        // SYSTEM copies whichever preset it picks with mode set to SYSTEM. For example, systemDark
        // false gives the WhatsAppLight colours with mode SYSTEM and the chosen accent.
        ThemeMode.SYSTEM -> (if (systemDark) dark else ColorThemeConfig.WhatsAppLight).copy(mode = ThemeMode.SYSTEM, accent = accent)
    }
}

/**
 * The app: the process's XMPP client, the chat repository attached to it, OMEMO, calls, media
 * and sounds, and every state the screens share. Until an account is signed in it shows the
 * sign-in screen, then the main screen.
 */
@Composable
fun BridgeApp(
    proxyManager: WebProxyManager,
    settingsRepository: SettingsRepository,
    incomingDeepLink: String?,
    onConsumedDeepLink: () -> Unit,
    incomingSharedContent: SharedContent?,
    onConsumedSharedContent: () -> Unit,
    appResumeTime: Long,
    networkTriggerTime: Long,
) {
    val xmppClient = BridgeSessionManager.xmppClient
    val mediaPicker = rememberPlatformMediaPicker()
    val callManager = rememberPlatformWebRtcCallManager()
    val soundManager = remember { getPlatformSoundManager() }
    val coroutineScope = rememberCoroutineScope()
    // The connection config is read from storage once per composition. After that, changes go
    // through this state, and the keyed effects below read its fields.
    val connectionConfigState = remember { mutableStateOf(settingsRepository.loadConnectionConfig()) }
    // Attached in remember, so before the effects below start any connection.
    val chatRepository = remember {
        // The remember call has no key, so the repository is tied to the account JID of the first
        // composition only. A later change of userJid does not create a new repository.
        ChatRepository(settingsRepository.storage, userJid = connectionConfigState.value.userJid)
            .also { it.attachXmppClient(xmppClient, mediaPicker) }
    }
    val omemoManager = remember { OmemoManager(settingsRepository.storage) }

    // Each setting is read from storage once, on first composition. From then on, the screens read
    // and write these states rather than the repository.
    val isAuthenticatedState = remember { mutableStateOf(settingsRepository.isLoggedIn()) }
    val activeConversationState = remember { mutableStateOf<ChatConversation?>(null) }
    val themeModeState = remember { mutableStateOf(settingsRepository.loadThemeMode()) }
    val isOledState = remember { mutableStateOf(settingsRepository.loadIsOled()) }
    val selectedAccentState = remember { mutableStateOf(settingsRepository.loadSelectedAccent()) }
    val isMonochromeIconsState = remember { mutableStateOf(settingsRepository.loadIsMonochromeIcons()) }
    val userAvatarPathState = remember { mutableStateOf(settingsRepository.loadUserAvatarPath()) }
    val userNicknameState = remember { mutableStateOf(settingsRepository.loadUserNickname()) }
    val userStatusTextState = remember { mutableStateOf(settingsRepository.loadUserStatusText()) }
    val activeCallSidState = remember { mutableStateOf<String?>(null) }
    val activeCallTargetJidState = remember { mutableStateOf<String?>(null) }
    val isCallOverlayMinimizedState = remember { mutableStateOf(false) }
    val incomingCallSessionState = remember { mutableStateOf<XmppIncomingCall?>(null) }
    // This is a plain list inside remember, not a state, so adding candidates triggers no
    // recomposition. Each entry holds the sdpMid, the m-line index and the candidate text.
    val earlyCandidateQueue = remember { mutableListOf<Triple<String, Int, String>>() }
    val lastReceivedOfferSdpState = remember { mutableStateOf<String?>(null) }
    val diagSendingState = remember { mutableStateOf(false) }
    val diagSendStatusState = remember { mutableStateOf<String?>(null) }
    val uploadLogSuccessUrlState = remember { mutableStateOf<String?>(null) }
    val clipboardManager = LocalClipboardManager.current

    // The theme is recomputed on every recomposition from the three theme states and the system
    // dark flag. A settings change or a switch of the system theme therefore restyles the app at
    // once.
    val themeConfig = themeConfigFor(themeModeState.value, isOledState.value, selectedAccentState.value, isSystemInDarkTheme())
    val carrierState by proxyManager.carrierState.collectAsState()
    val isAuthenticated = isAuthenticatedState.value
    val userJid = connectionConfigState.value.userJid

    // On start, on resume and on a network change: a dropped session of the saved account
    // connects again, a live one is pinged.
    LaunchedEffect(appResumeTime, networkTriggerTime, isAuthenticated) {
        // A change of either timestamp, or of isAuthenticated, restarts the effect. While signed
        // out it does nothing.
        if (isAuthenticated) reconnectSavedAccount(settingsRepository, xmppClient)
    }

    // The bridge follows the saved connection settings while signed in (the sign-in screen runs its own).
    val config = connectionConfigState.value
    // The keys are the settings the bridge depends on, so editing the host, the key or the proxy
    // switch applies the bridge again. Each restart cancels the previous run first.
    LaunchedEffect(config.isProxyEnabled, config.serverHost, config.bridgeKey, isAuthenticated) {
        if (isAuthenticated) proxyManager.initializeAndApplyProxy()
    }

    // The repository follows the open chat; an open group that is gone is closed.
    LaunchedEffect(activeConversationState.value?.id) { syncActiveConversation(chatRepository, activeConversationState) }
    // This collected list is both the list passed down and the key of the next effect, so every
    // new list value checks the open chat again.
    val conversations = chatRepository.conversations.collectAsState()
    LaunchedEffect(conversations.value) {
        // The open chat is looked up by id in the new list. The lookup gives null both when that
        // chat is gone and when no chat is open.
        clearStaleActiveConversation(conversations.value.find { it.id == activeConversationState.value?.id }, chatRepository, activeConversationState)
    }

    // Our own avatar, when the server has one and none is set here.
    LaunchedEffect(userJid) {
        xmppClient.avatarUpdates.collect(AvatarFlowCollector(userJid.trim().lowercase(), mediaPicker, settingsRepository, userAvatarPathState))
    }

    LaunchedEffect(incomingDeepLink, isAuthenticated) {
        // While signed out, the link waits. isAuthenticated is a key, so signing in reruns this
        // effect and opens a link that arrived earlier.
        val link = incomingDeepLink
        if (link != null && isAuthenticated) {
            openDeepLink(link, chatRepository, xmppClient, connectionConfigState.value.accountDomain, activeConversationState)
            onConsumedDeepLink() // so the same link, opened again later, is a change
        }
    }

    // Call signalling: what the call manager makes goes out as Jingle to the call's peer.
    DisposableEffect(callManager) {
        // The callbacks pass the call states themselves rather than their values. Each send
        // therefore reads the session id and the peer that are current when it runs.
        callManager.onLocalSdpCallback = { sdp, isOffer ->
            coroutineScope.launch { sendJingleOfferOrAnswer(activeCallTargetJidState, activeCallSidState, callManager, sdp, isOffer, xmppClient) }
        }
        callManager.onIceCandidateCallback = { mid, index, candidate ->
            coroutineScope.launch { sendJingleCandidate(activeCallTargetJidState, activeCallSidState, xmppClient, mid, index, candidate) }
        }
        callManager.onIceRestartSdpCallback = { sdp, isOffer ->
            coroutineScope.launch { sendIceRestart(activeCallTargetJidState, activeCallSidState, xmppClient, sdp, isOffer) }
        }
        // Clearing the callbacks when the manager changes or the composition leaves stops them
        // from launching into this composition's scope.
        onDispose {
            callManager.onLocalSdpCallback = null
            callManager.onIceCandidateCallback = null
            callManager.onIceRestartSdpCallback = null
        }
    }
    // This effect is keyed on Unit, so the collection starts once and lasts as long as the
    // composition.
    LaunchedEffect(Unit) {
        xmppClient.incomingCalls.collect(IncomingCallCollector(callManager, soundManager, activeCallSidState, incomingCallSessionState))
    }
    // Incoming signals update the same activeCallSid, target JID and candidate queue that the
    // outgoing callbacks above read.
    LaunchedEffect(Unit) {
        xmppClient.jingleSignals.collect { signal ->
            onJingleSignal(
                signal, callManager, soundManager, activeCallSidState, activeCallTargetJidState, isCallOverlayMinimizedState,
                incomingCallSessionState, earlyCandidateQueue, lastReceivedOfferSdpState,
            )
        }
    }

    BridgeTheme(darkTheme = themeConfig.isDark, themeConfig = themeConfig) {
        BridgeAppContent(
            xmppClient = xmppClient,
            settingsRepository = settingsRepository,
            proxyManager = proxyManager,
            chatRepository = chatRepository,
            themeConfig = themeConfig,
            isDark = themeConfig.isDark,
            effectiveCarrierState = if (connectionConfigState.value.isProxyEnabled) carrierState else CarrierState.IDLE,
            mediaPicker = mediaPicker,
            coroutineScope = coroutineScope,
            omemoManager = omemoManager,
            callManager = callManager,
            soundManager = soundManager,
            dlgContainer = themeConfig.surface,
            resumeTrigger = appResumeTime,
            incomingSharedContent = incomingSharedContent,
            onClearSharedContent = onConsumedSharedContent,
            isAuthenticatedState = isAuthenticatedState,
            activeConversationState = activeConversationState,
            connectionConfigState = connectionConfigState,
            isSettingsOpenState = remember { mutableStateOf(false) },
            themeModeState = themeModeState,
            isOledState = isOledState,
            selectedAccentState = selectedAccentState,
            isMonochromeIconsState = isMonochromeIconsState,
            userAvatarPathState = userAvatarPathState,
            userNicknameState = userNicknameState,
            userStatusTextState = userStatusTextState,
            fullScreenAvatarPreviewUrlState = remember { mutableStateOf(null) },
            showArchivedChatsScreenState = remember { mutableStateOf(false) },
            conversationsState = conversations,
            chatToRenameState = remember { mutableStateOf(null) },
            chatToDeleteState = remember { mutableStateOf(null) },
            chatToMuteState = remember { mutableStateOf(null) },
            lastCallInitiateTimeState = remember { mutableStateOf(0L) },
            activeCallSidState = activeCallSidState,
            activeCallTargetJidState = activeCallTargetJidState,
            callIsOutgoingState = remember { mutableStateOf(false) },
            xmppStatusState = xmppClient.connectionStatus.collectAsState(),
            showStatusDialogState = remember { mutableStateOf(false) },
            showMenuState = remember { mutableStateOf(false) },
            showMyQrDialogState = remember { mutableStateOf(false) },
            showCreateGroupDialogState = remember { mutableStateOf(false) },
            showChangeStatusDialogState = remember { mutableStateOf(false) },
            showCallLogsDialogState = remember { mutableStateOf(false) },
            showLogsInStatusDialogState = remember { mutableStateOf(false) },
            dlgBtnBg = themeConfig.accent,
            sendLogToDeveloper = { kind ->
                diagSendingState.value = true
                coroutineScope.launch {
                    // diagSendingState was already set to true before this launch, so the sending
                    // flag shows before the coroutine starts. The status states let
                    // sendDiagnosticLog report how the send ended.
                    sendDiagnosticLog(xmppClient, kind, diagSendStatusState, diagSendingState, uploadLogSuccessUrlState, clipboardManager)
                }
            },
            clipboardManager = clipboardManager,
            uploadLogSuccessUrlState = uploadLogSuccessUrlState,
            uploadLogErrorState = remember { mutableStateOf(null) },
            dlgDanger = themeConfig.danger,
            dlgBtnFg = themeConfig.onButton(),
            diagSendingState = diagSendingState,
            diagSendStatusState = diagSendStatusState,
            dlgOk = themeConfig.successColor(),
            searchQueryState = remember { mutableStateOf("") },
            selectedTabState = remember { mutableStateOf(0) },
            selectedFilterChipState = remember { mutableStateOf(0) },
            showNewChatDialogState = remember { mutableStateOf(false) },
            groupActionErrorState = remember { mutableStateOf(null) },
            savedContactsState = chatRepository.savedContacts.collectAsState(),
            currentCallSessionState = callManager.currentSession.collectAsState(),
            isCallOverlayMinimizedState = isCallOverlayMinimizedState,
            callBannerOffsetXState = remember { mutableStateOf(0f) },
            callBannerOffsetYState = remember { mutableStateOf(0f) },
            incomingCallSessionState = incomingCallSessionState,
            earlyCandidateQueue = earlyCandidateQueue,
            lastReceivedOfferSdpState = lastReceivedOfferSdpState,
        )
    }
}

/** As the background service does: connects a dropped session with the saved account, pings a live one. */
private suspend fun reconnectSavedAccount(settingsRepository: SettingsRepository, xmppClient: XmppClient) {
    // The login flag and the password are both read from storage, not from the Compose states, so
    // the check matches what was saved.
    val password = settingsRepository.loadPassword()
    if (!settingsRepository.isLoggedIn() || password.isBlank()) return
    // CONNECTING and AUTHENTICATING fall through to else and do nothing, so a trigger that arrives
    // during a connect attempt does not start a second one.
    when (xmppClient.connectionStatus.value) {
        XmppConnectionStatus.DISCONNECTED, XmppConnectionStatus.ERROR -> {
            // The config is reloaded from storage rather than taken from the screen state.
            val config = settingsRepository.loadConnectionConfig()
            xmppClient.connect(config.userJid, password, config.serverHost, config.serverPort)
        }
        XmppConnectionStatus.CONNECTED -> xmppClient.pingNow()
        else -> Unit
    }
}

/**
 * bridge://chat/<id> opens that chat; a contact link (xmpp:, bridge:, https://…/u/…, a bare JID)
 * opens the chat with that contact, adding the contact first when it is new.
 */
private suspend fun openDeepLink(
    link: String,
    chatRepository: ChatRepository,
    xmppClient: XmppClient,
    accountDomain: String,
    activeConversation: MutableState<ChatConversation?>,
) {
    if (link.startsWith("bridge://chat/")) {
        chatRepository.getConversationById(link.removePrefix("bridge://chat/"))?.let { activeConversation.value = it }
        return
    }
    // A link that parseDeepLinkContact cannot read returns here without changing anything.
    val (name, jid) = parseDeepLinkContact(link, accountDomain) ?: return
    // This is taken before getOrCreateConversation runs, so it reflects the list as it was before
    // this link. The JID comparison ignores case.
    val isNew = chatRepository.conversations.value.none { it.contactJid.equals(jid, ignoreCase = true) }
    activeConversation.value = chatRepository.getOrCreateConversation(jid, name)
    // Only a new contact is added, so opening a known contact's link again sends nothing.
    if (isNew) addContactFromDialog(xmppClient, jid, name)
}

/**
 * The peer's side of a call: the offer is kept for accepting, the answer and ICE restarts go to
 * the call manager, candidates wait in [earlyCandidateQueue] until a call runs, and the end of the
 * session (terminate, reject, retract) ends the call or drops the ringing invitation.
 */
internal fun onJingleSignal(
    signal: XmppJingleSignal,
    callManager: WebRtcCallManager,
    soundManager: PlatformSoundManager,
    activeCallSid: MutableState<String?>,
    activeCallTargetJid: MutableState<String?>,
    isCallOverlayMinimized: MutableState<Boolean>,
    incomingCallSession: MutableState<XmppIncomingCall?>,
    earlyCandidateQueue: MutableList<Triple<String, Int, String>>,
    lastReceivedOfferSdp: MutableState<String?>,
) {
    // Actions not listed here are ignored. An offer SDP is stored whatever its session id, so the
    // latest offer replaces any earlier one.
    when (signal.action) {
        "session-initiate", "propose" -> signal.sdp?.let { lastReceivedOfferSdp.value = it }
        "session-accept", "accept" -> if (signal.sessionId == activeCallSid.value) {
            // An answer is taken only when its session id matches the active call. All sounds stop
            // before the remote answer is set.
            soundManager.stopAll()
            signal.sdp?.let { callManager.setRemoteAnswer(it) }
        }
        "transport-info" -> signal.candidate?.let { candidate ->
            val mid = signal.sdpMid.orEmpty()
            // A missing sdpMid becomes an empty string. Candidates that arrive before the call
            // manager is calling go into the queue instead of being dropped.
            if (callManager.isCalling()) callManager.addIceCandidate(mid, signal.sdpMLineIndex, candidate)
            else earlyCandidateQueue.add(Triple(mid, signal.sdpMLineIndex, candidate))
        }
        "transport-replace" -> signal.sdp?.let { callManager.applyRemoteIceRestart(it, true) }
        "transport-accept" -> signal.sdp?.let { callManager.applyRemoteIceRestart(it, false) }
        "session-terminate", "reject", "retract" -> {
            // The two checks are independent. One signal can clear both the ringing invitation and
            // the active call when both carry its session id.
            if (incomingCallSession.value?.sessionId == signal.sessionId) {
                incomingCallSession.value = null
                soundManager.stopAll()
                platformNotificationManager.cancelNotification(9999)
            }
            if (activeCallSid.value == signal.sessionId) {
                soundManager.stopAll()
                activeCallSid.value = null
                activeCallTargetJid.value = null
                isCallOverlayMinimized.value = false
                callManager.endCall()
            }
            // The queue is cleared on every end signal, whatever its session id, so queued
            // candidates of any session are dropped too.
            earlyCandidateQueue.clear()
        }
    }
}
