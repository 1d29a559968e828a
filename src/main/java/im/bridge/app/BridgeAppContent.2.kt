package im.bridge.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.sound.PlatformSoundManager
import im.bridge.ui.ColorThemeConfig
import im.bridge.webrtc.CallType
import im.bridge.webrtc.WebRtcCallManager

/**
 * Holds no state of its own. Every delegated property below reads and writes a MutableState the
 * caller passes in, so changes made here show up wherever that state is observed.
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

    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Only tabs 0, 1 and 2 render anything. Any other index leaves the box empty.
            when (selectedTab) {
                0 -> {
                    // Opening a chat or a search result also marks it read. A search hit is
                    // ignored if its conversation is not in the current list. The mute action
                    // unmutes at once (mute-until 0) when the chat is muted now, and otherwise
                    // opens the mute chooser.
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
                // A conversation counts as a group if it is flagged isGroup or its JID contains
                // "@groups.".
                1 -> GroupsScreen(themeConfig = themeConfig, conversations = conversations.value.filter { it.isGroup || it.contactJid.contains("@groups.") }, onCreateGroupClick = { showCreateGroupDialog = true }, onOpenGroup = { groupConv -> activeConversation = groupConv })
                2 -> CallsScreen(themeConfig = themeConfig, onStartCall = { contactName ->
                    // Match the tapped name against display name, JID local part or full JID.
                    val contactJid = conversations.value.find { conv ->
                        conv.displayName.equals(contactName, ignoreCase = true) ||
                        conv.contactJid.substringBefore("@").equals(contactName, ignoreCase = true) ||
                        conv.contactJid.equals(contactName, ignoreCase = true)
                    }
                    val destJid = contactJid?.contactJid?.takeIf { it.isNotBlank() }
                        ?: contactJid?.id
                        ?: if (contactName.contains("@")) contactName else "$contactName@${connectionConfig.value.accountDomain}"

                    // Only start a call for a target that looks like a JID.
                    if (destJid.contains("@")) {
                        // With the last accepted attempt at 10000 ms, a tap at 12000 ms (2000 ms
                        // later) is ignored, and one at 12600 ms goes through.
                        val nowStartCall = currentTimeMillis()
                        // Ignore repeated taps and attempts while another call is active.
                        if (nowStartCall - lastCallInitiateTime < 2500L ||
                            activeCallSid != null ||
                            callManager.isCalling()) {
                            BridgeLog.w("BridgeApp", "Ignoring duplicate/concurrent call attempt from Calls tab")
                            // This leaves only the onStartCall lambda, not the composable.
                            return@CallsScreen
                        }
                        // Only accepted attempts move the timestamp, so ignored taps do not extend
                        // the 2500 ms window.
                        lastCallInitiateTime = nowStartCall

                        // The format is "call_<millis>_<four digits from 1000 to 9999>".
                        val sid = "call_" + currentTimeMillis() + "_" + (1000..9999).random()
                        // Target and sid are set before startCall, so a tap arriving during
                        // startCall already sees activeCallSid and is rejected.
                        activeCallTargetJid = destJid
                        activeCallSid = sid
                        soundManager.startOutgoingDialTone()
                        callIsOutgoing = true
                        val displayName = contactJid?.displayName ?: contactName.substringBefore("@")
                        callManager.startCall(destJid, displayName, CallType.AUDIO, true)
                    }
                })
            }
        }
    }
}
