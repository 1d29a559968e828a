/*
 * Builds the whole chat screen for one conversation. All screen state lives in ChatRoom as
 * MutableState holders, which it passes to the helper composables so they can write back. The
 * repository supplies the messages, drafts, selected topic, topics, scroll anchors and search
 * results, and it receives sends, edits and read marks. On opening, the chat is made active and
 * its messages marked read, and the list is scrolled to the saved anchor. Only after that scroll
 * is `positioned` set, which lets the anchor be saved and new messages be followed. The contact
 * info screen and the chat view take turns in the same slot, and the group error dialog can appear
 * over either one.
 */
package im.bridge.app

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.BridgeLog
import im.bridge.crypto.OmemoManager
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.ChatTopic
import im.bridge.database.MessageDeliveryStatus
import im.bridge.database.MessageType
import im.bridge.database.SavedContact
import im.bridge.database.mimeTypeForName
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PickedFile
import im.bridge.platform.PlatformBackHandler
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.rememberPlatformProximitySensor
import im.bridge.ui.BridgeAvatar
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ContactInfoScreen
import im.bridge.ui.RetroArrowBackIcon
import im.bridge.ui.mutedText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The chat screen: messages of the conversation (or of its selected topic), the composer with
 * reply, edit, attachments and voice, search, topics, selection actions, and the contact or group
 * info screen. Each chat keeps its own state; switching chats starts afresh.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatRoom(
    conversation: ChatConversation,
    chatRepository: ChatRepository,
    omemoManager: OmemoManager,
    client: XmppClient,
    proxyManager: WebProxyManager,
    mediaPicker: PlatformMediaPicker,
    isMonochromeIcons: Boolean,
    theme: ColorThemeConfig,
    accountDomain: String,
    accountJid: String,
    onStartCall: () -> Unit,
    onStartVideoCall: () -> Unit,
    onBack: () -> Unit,
) = key(conversation.id) {
    // Takes the bare part of accountJid before any "/", so "a@b/phone" becomes "a@b". If that part
    // is blank, it falls back to the client's current JID.
    val userJid = accountJid.substringBefore("/").ifBlank { client.currentUserJid }
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // The flow is created inside remember so that recomposition does not call getMessagesFlow
    // again. The surrounding key(conversation.id) drops it, along with every remembered holder
    // below, when another chat is shown.
    val messages = remember { chatRepository.getMessagesFlow(conversation.id) }.collectAsState()
    val allConversations = chatRepository.conversations.collectAsState()
    val savedContacts = chatRepository.savedContacts.collectAsState()
    val peerStates by chatRepository.peerChatStates.collectAsState()

    // The composer starts from the chat's saved draft. The draft is read only once, when this chat
    // instance is created.
    val inputText = remember { mutableStateOf(chatRepository.getDraft(conversation.id)) }
    val replyingTo = remember { mutableStateOf<ChatMessage?>(null) }
    val editingMessage = remember { mutableStateOf<ChatMessage?>(null) }
    // A non-empty set replaces the top bar with the selection actions. The back gesture clears the
    // set before it does anything else.
    val selectedMessages = remember { mutableStateOf<Set<ChatMessage>>(emptySet()) }
    val selectTextMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val showForwardDialog = remember { mutableStateOf(false) }
    val forwardingImageSource = remember { mutableStateOf<String?>(null) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val fullScreenImageUrl = remember { mutableStateOf<String?>(null) }
    val fullScreenReaderText = remember { mutableStateOf<String?>(null) }
    val showChatMenu = remember { mutableStateOf(false) }
    val isChatSearchOpen = remember { mutableStateOf(false) }
    val chatSearchQuery = remember { mutableStateOf("") }
    // A position in searchMatches, shown to the user as position + 1. The search bar resets it to
    // 0 on every change of the query.
    val currentSearchMatchIndex = remember { mutableStateOf(0) }
    val showContactQr = remember { mutableStateOf(false) }
    val showContactInfoScreen = remember { mutableStateOf(false) }
    val showOmemoSecurityDialog = remember { mutableStateOf(false) }
    val showAddMemberDialog = remember { mutableStateOf(false) }
    val groupError = remember { mutableStateOf("") }
    // 0: no question; 1: leave the group; 2: delete it for everyone.
    val confirmGroupExit = remember { mutableStateOf(0) }
    val pendingFormMessage = remember { mutableStateOf<ChatMessage?>(null) }
    // Restored from the repository for this chat. The LaunchedEffect below writes every later
    // change back.
    val selectedTopicId = remember { mutableStateOf(chatRepository.getSelectedTopic(conversation.id)) }
    // Topics are read again when this counter changes or when the message count changes. The
    // counter is handed to ChatRoomDialogs.
    val chatTopicsVersion = remember { mutableStateOf(0) }
    val topicToDelete = remember { mutableStateOf<ChatTopic?>(null) }
    val topicToRename = remember { mutableStateOf<ChatTopic?>(null) }
    val showNewTopicDialog = remember { mutableStateOf(false) }
    val renameTopicTitle = remember { mutableStateOf("") }
    val newTopicTitle = remember { mutableStateOf("") }
    // Message ids kept for the quote jump. While the stack has entries, the jump button shows "↩"
    // and calls scrollToQuotedMessage with it.
    val quoteJumpStack = remember { mutableStateListOf<String>() }
    val listState = rememberLazyListState()
    // Stays false while the list is being moved to its restored position. Saving the anchor and
    // following new messages both check it.
    val positioned = remember { mutableStateOf(false) }

    // The messages of the selected topic, or all of them, oldest first. Item i of this list is list
    // item i + 1.
    val displayed = remember {
        // Recomputed only when the selected topic or the message list changes. With no topic,
        // every message is kept; otherwise only those whose threadId equals the topic id.
        derivedStateOf {
            val topic = selectedTopicId.value
            (if (topic == null) messages.value else messages.value.filter { it.threadId == topic }).sortedWith(MessageTimestampComparator())
        }
    }
    // Taken once, before the messages are marked read below.
    val firstUnreadId = remember { messages.value.firstOrNull { it.isIncoming && it.status != MessageDeliveryStatus.READ }?.id }
    // Keyed on the message count rather than on the list, so a new message (which may open a new
    // topic) reloads the topics. An edit that leaves the count unchanged does not.
    val topics = remember(chatTopicsVersion.value, messages.value.size) { chatRepository.getTopicsForConversation(conversation.id) }

    // The Unit key makes this run once per chat instance.
    LaunchedEffect(Unit) { chatRepository.setActiveConversation(conversation.id) }
    // Runs again on every new value of the message list, so messages that arrive while the chat is
    // open are marked read straight away.
    LaunchedEffect(messages.value) { chatRepository.markConversationMessagesAsRead(conversation.id, userJid) }
    LaunchedEffect(selectedTopicId.value) { chatRepository.setSelectedTopic(conversation.id, selectedTopicId.value) }
    // The unsent text is kept as the chat's draft when the chat closes.
    DisposableEffect(Unit) { DraftSaveDisposable(editingMessage, chatRepository, conversation, inputText) }
    // The sensor is acquired when it enters composition. The returned disposable runs when the
    // chat leaves composition or when a different sensor instance is remembered.
    val proximitySensor = rememberPlatformProximitySensor()
    DisposableEffect(proximitySensor) {
        proximitySensor.acquire()
        ProximitySensorDisposable(proximitySensor)
    }

    // The list reopens where it was left: at the saved first message, or at the newest one.
    val scrollAnchorKey = selectedTopicId.value?.let { "${conversation.id}#$it" } ?: conversation.id
    // The key includes the topic, so each topic keeps its own position. For example, chat "c1"
    // with topic "t2" uses "c1#t2", and the whole chat uses "c1". A change of key cancels this
    // coroutine and starts it again.
    LaunchedEffect(scrollAnchorKey) {
        // Reset first, so that nothing saves an anchor while the restoring scroll is under way.
        positioned.value = false
        // An anchor id that is absent from the shown messages, or no saved anchor at all, gives
        // -1.
        val anchorIndex = chatRepository.getScrollAnchor(scrollAnchorKey)?.let { id -> displayed.value.indexOfFirst { it.id == id } } ?: -1
        // With the anchor at shown index 4, the list goes to item 5, because item 0 is the header.
        // With no anchor and 10 messages, it goes to item 10, which is the last message (index 9 +
        // 1).
        listState.scrollToItem(if (anchorIndex >= 0) anchorIndex + 1 else displayed.value.size)
        positioned.value = true
        // Only the moments when scrolling stops pass the filter. Each one reaches
        // ScrollAnchorCollector with the same list state and key that this function uses.
        snapshotFlow { listState.isScrollInProgress }.filter { !it }
            .collect(ScrollAnchorCollector(listState, chatRepository, scrollAnchorKey, displayed, positioned))
    }
    // Hands the same state and key to ScrollAnchorDisposable. It runs when the key changes or when
    // the chat leaves composition.
    DisposableEffect(scrollAnchorKey) { ScrollAnchorDisposable(listState, chatRepository, scrollAnchorKey, displayed, positioned) }
    // A new message follows the list down when it is ours or when the list is at its end.
    LaunchedEffect(displayed.value.lastOrNull()?.id) {
        val last = displayed.value.lastOrNull() ?: return@LaunchedEffect
        // Visible indexes count the header. With 21 messages after an arrival, the new message is
        // item 21. A last visible index of 20 or more means the previous newest message was on
        // screen.
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // The positioned check keeps this from moving the list while the saved position is still
        // being restored.
        if (positioned.value && (!last.isIncoming || lastVisible >= displayed.value.size - 1)) scrollToLastMessage(listState, displayed)
    }

    // Our typing state goes to the peer while the setting allows it: "composing" on the first
    // key, "paused" after five quiet seconds.
    val typingTick = remember { mutableIntStateOf(0) }
    // Tells whether "composing" has already been sent for the current burst of typing, so it goes
    // out once rather than on every key.
    val composing = remember { mutableStateOf(false) }
    // Chat states go only to one-to-one chats whose JID contains "@".
    val canSendChatState = !conversation.isGroup && conversation.contactJid.contains("@")
    // Each keystroke increments the tick. The new value cancels the pending delay and restarts
    // this effect, so "paused" is sent only after five seconds with no key pressed.
    LaunchedEffect(typingTick.intValue) {
        // A tick of 0 means nothing has been typed since the chat opened, so opening the chat
        // sends nothing.
        if (typingTick.intValue == 0 || !canSendChatState || !chatRepository.isTypingIndicatorEnabled()) return@LaunchedEffect
        if (!composing.value) {
            composing.value = true
            client.sendChatState(conversation.contactJid, "composing", selectedTopicId.value)
        }
        // Cancelled if another key arrives before five seconds pass.
        delay(5000)
        // Cleared here, so the next keystroke sends "composing" again.
        composing.value = false
        client.sendChatState(conversation.contactJid, "paused", selectedTopicId.value)
    }

    // Searched again whenever the query or the messages change.
    val searchMatches = remember(chatSearchQuery.value, messages.value) { chatRepository.searchInConversation(conversation.id, chatSearchQuery.value) }
    // Runs when the matches or the chosen position change. A position outside the list does
    // nothing.
    LaunchedEffect(searchMatches, currentSearchMatchIndex.value) {
        val match = searchMatches.getOrNull(currentSearchMatchIndex.value) ?: return@LaunchedEffect
        // A match outside the selected topic is shown in the whole chat.
        if (displayed.value.none { it.id == match.id }) selectedTopicId.value = null
        // A match that is not in the shown list gives -1, and no scroll happens. Otherwise the
        // list scrolls to the match's index + 1, the offset for the header.
        val index = displayed.value.indexOfFirst { it.id == match.id }
        if (index >= 0) listState.animateScrollToItem(index + 1)
    }

    // Either saves an edit or sends a new message, according to whether a message is being edited.
    fun sendText() {
        val text = inputText.value
        // An empty message is not sent.
        if (text.isBlank()) return
        val editing = editingMessage.value
        if (editing != null) {
            // An edit changes only the text of the existing message. The reply target, the topic
            // and the draft in storage are left alone.
            chatRepository.editMessage(conversation.id, editing.id, text)
            editingMessage.value = null
            // The draft saved when the edit began comes back.
            inputText.value = chatRepository.getDraft(conversation.id)
        } else {
            // The reply target and the topic selected at this moment go with the message.
            chatRepository.sendMessage(
                conversation.id, text, senderJid = userJid, replyToId = replyingTo.value?.id,
                onPacketSent = ProxySendCallback(proxyManager), threadId = selectedTopicId.value,
            )
            replyingTo.value = null
            inputText.value = ""
            // The stored draft is emptied as well as the field, so a reopened chat does not bring
            // back sent text.
            chatRepository.setDraft(conversation.id, "")
        }
        // Clearing this lets the next keystroke send "composing" again, even if the five-second
        // "paused" timer is still pending.
        composing.value = false
    }

    // Reading the file and preparing the image run on Dispatchers.Default, away from the UI
    // thread.
    fun sendPicked(file: PickedFile, type: MessageType) {
        coroutineScope.launch(Dispatchers.Default) {
            // If the bytes cannot be read, the problem is only logged. Nothing is sent and nothing
            // is shown to the user.
            val raw = mediaPicker.readFileBytes(file.uri) ?: run {
                BridgeLog.w("BridgeChat", "Could not read ${file.name}")
                return@launch
            }
            // Only images go through prepareImageForSend. If it returns null, the original bytes
            // are sent.
            val bytes = if (type == MessageType.IMAGE) mediaPicker.prepareImageForSend(raw) ?: raw else raw
            // The selected topic is read when this runs, not when the picker was opened.
            chatRepository.sendMediaAttachment(
                conversation.id, bytes, file.name, mimeTypeForName(file.name, type), type, senderJid = userJid,
                onPacketSent = ProxySendCallback(proxyManager), threadId = selectedTopicId.value,
            )
        }
    }

    // Handed to ContactInfoScreen. A success writes "", which keeps the error dialog hidden. A
    // failure shows its message in that dialog.
    val scanContactQr = {
        mediaPicker.launchQrScanner { scanned ->
            val result = omemoManager.processScannedQr(scanned)
            groupError.value = result.exceptionOrNull()?.message ?: ""
        }
    }

    // The info screen takes the place of the whole chat view. The list, the composer and the chat
    // dialogs are not composed while it is open.
    if (showContactInfoScreen.value) {
        // Back from the info screen returns to the chat rather than leaving it.
        PlatformBackHandler { showContactInfoScreen.value = false }
        ContactInfoScreen(
            conversation = conversation,
            currentUserJid = userJid,
            omemoManager = omemoManager,
            theme = theme,
            onAudioCall = onStartCall,
            onVideoCall = onStartVideoCall,
            onScanQrClick = scanContactQr,
            onAddMemberClick = { showAddMemberDialog.value = true },
            isRealGroup = chatRepository.isRealGroup(conversation),
            canManageGroup = chatRepository.canManageGroup(conversation),
            onRemoveMember = { jid -> coroutineScope.launch { chatRoomRemoveMember(chatRepository, conversation, jid, groupError) } },
            onLeaveGroup = { confirmGroupExit.value = 1 },
            onDeleteGroup = { confirmGroupExit.value = 2 },
            statusText = client.presences.collectAsState().value[conversation.contactJid.lowercase()]?.statusText,
            onBack = { showContactInfoScreen.value = false },
        )
        if (showAddMemberDialog.value) {
            ChatRoomAddMemberDialog(theme, chatRepository, conversation, coroutineScope, allConversations, savedContacts, groupError, showAddMemberDialog, accountDomain)
        }
        // 1 asks to leave the group and 2 asks to delete it for everyone. The same dialog shows
        // either question.
        if (confirmGroupExit.value != 0) {
            val deleting = confirmGroupExit.value == 2
            AlertDialog(
                onDismissRequest = { confirmGroupExit.value = 0 },
                title = { Text(if (deleting) "Удалить группу для всех?" else "Выйти из группы?", color = theme.text, fontWeight = FontWeight.Bold) },
                confirmButton = { chatRoomExitButton(coroutineScope, deleting, chatRepository, conversation, onBack, confirmGroupExit, showContactInfoScreen, groupError) },
                dismissButton = { chatRoomCancelButton(confirmGroupExit, theme) },
                containerColor = theme.surface,
            )
        }
    } else {
        // Back undoes the innermost state first: the selection, then the search, and only then
        // leaves the chat.
        PlatformBackHandler {
            when {
                selectedMessages.value.isNotEmpty() -> selectedMessages.value = emptySet()
                isChatSearchOpen.value -> isChatSearchOpen.value = false
                else -> onBack()
            }
        }
        Scaffold(
            containerColor = theme.background,
            topBar = {
                val selected = selectedMessages.value
                when {
                    // Reached only with a non-empty selection, so maxBy always has an element. The
                    // flag passed is true for exactly one selected message, and the newest
                    // selected message by timestamp goes along with it.
                    selected.isNotEmpty() -> TopAppBar(
                        navigationIcon = { IconButton(onClick = { selectedMessages.value = emptySet() }) { Text("✕", color = theme.text, fontSize = 18.sp) } },
                        title = { Text(selected.size.toString(), color = theme.text) },
                        actions = {
                            ChatRoomSelectionTopBarActions(
                                clipboardManager, !chatRoomCountAboveOne(selected.size), selected.maxBy { it.timestamp }, chatRepository,
                                conversation, inputText, replyingTo, mediaPicker, selectedMessages, theme, selectTextMessage,
                                editingMessage, showForwardDialog, showDeleteConfirmDialog,
                            )
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = theme.surface),
                    )
                    // The match count shown comes from the same searchMatches list that drives the
                    // scrolling.
                    isChatSearchOpen.value -> ChatRoomSearchBar(theme, isChatSearchOpen, chatSearchQuery, currentSearchMatchIndex, searchMatches.size)
                    else -> TopAppBar(
                        navigationIcon = { IconButton(onClick = onBack) { Icon(RetroArrowBackIcon, contentDescription = "Назад", tint = theme.text) } },
                        title = {
                            Row(
                                Modifier.clip(RoundedCornerShape(8.dp)).clickable { showContactInfoScreen.value = true },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                BridgeAvatar(conversation.avatarUrl, conversation.displayName, theme, avatarSize = 38.dp, fontSize = 16.sp, isChannel = conversation.isGroup)
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(conversation.displayName, color = theme.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    Text(
                                        when {
                                            // A "composing" state from the peer, looked up by
                                            // lowercase JID, takes priority over the member count
                                            // or the JID.
                                            peerStates[conversation.contactJid.lowercase()] == "composing" -> "печатает…"
                                            conversation.isGroup -> "Участников: ${conversation.groupMembers.size}"
                                            else -> conversation.contactJid
                                        },
                                        color = theme.mutedText, fontSize = 12.sp, maxLines = 1,
                                    )
                                }
                            }
                        },
                        actions = {
                            ChatRoomTopBarActions(
                                conversation, chatRepository, onStartVideoCall, onStartCall, showAddMemberDialog, theme, showChatMenu,
                                isChatSearchOpen, chatSearchQuery, currentSearchMatchIndex, showContactQr, showContactInfoScreen,
                            )
                        },
                        colors = TopAppBarDefaults.topAppBarColors(containerColor = theme.surface),
                    )
                }
            },
            bottomBar = {
                ChatRoomComposer(
                    theme, isMonochromeIcons, mediaPicker, inputText, replyingTo, editingMessage, chatRepository, conversation,
                    onTyped = { typingTick.intValue++ }, onSend = ::sendText, onPicked = ::sendPicked,
                )
            },
        ) { padding ->
            Column(Modifier.padding(padding).fillMaxSize()) {
                // Choosing a chip writes selectedTopicId, which refilters the list and changes the
                // scroll anchor key.
                ChatRoomTopicsRow(theme, topics, selectedTopicId, topicToRename, renameTopicTitle, topicToDelete, showNewTopicDialog, newTopicTitle)
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // One list for the count, the keys and the rows, so they always agree.
                    val shown = displayed.value
                    // Built from the same `shown` snapshot that sets the item count and keys
                    // below.
                    val itemContent = ChatRoomMessageItemContent(
                        shown, firstUnreadId, conversation, userJid, mediaPicker, theme, displayed, quoteJumpStack,
                        coroutineScope, listState, replyingTo, chatRepository, pendingFormMessage, proxyManager, selectedTopicId,
                        isChatSearchOpen, chatSearchQuery, currentSearchMatchIndex, inputText, selectedMessages, editingMessage,
                        fullScreenReaderText, fullScreenImageUrl,
                    )
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        // This fixed header is always item 0, which is why every message index in
                        // this file is shifted by one.
                        item(key = "header") {
                            Text(
                                "🔒 Сообщения защищены сквозным шифрованием OMEMO. Нажмите, чтобы проверить ключи.",
                                color = theme.mutedText, fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(8.dp))
                                    .background(theme.surface).clickable { showOmemoSecurityDialog.value = true }.padding(10.dp),
                            )
                        }
                        // Rows are keyed by message id, so they keep their state when messages are
                        // inserted above them.
                        items(shown.size, key = { shown[it].id }) { index -> itemContent(this, index) }
                    }
                    // Placed over the list at the bottom end of the box.
                    ChatRoomJumpButton(theme, quoteJumpStack, listState, displayed, coroutineScope, Modifier.align(Alignment.BottomEnd))
                }
            }
        }
        // Every dialog of the chat view gets its state holders here; Content() composes them.
        ChatRoomDialogs(
            theme, conversation, accountDomain, topicToDelete, topicToRename, showNewTopicDialog, userJid, omemoManager, mediaPicker,
            showContactQr, selectedTopicId, chatRepository, chatTopicsVersion, renameTopicTitle, newTopicTitle, showOmemoSecurityDialog,
            messages, fullScreenImageUrl, selectedMessages, forwardingImageSource, showForwardDialog, fullScreenReaderText, clipboardManager,
            selectTextMessage, allConversations, showDeleteConfirmDialog, showAddMemberDialog, savedContacts, coroutineScope, groupError,
        ).Content()
        // Shown while a form message is waiting for a free answer.
        pendingFormMessage.value?.let { msg -> ChatRoomFormAnswerDialog(theme, msg, chatRepository, conversation, pendingFormMessage) }
    }

    // Group and verification failures are told here, over whichever view is open.
    if (groupError.value.isNotBlank()) {
        // Dismissing the dialog or pressing OK clears the text, which hides the dialog.
        AlertDialog(
            onDismissRequest = { groupError.value = "" },
            text = { Text(groupError.value, color = theme.text) },
            confirmButton = { TextButton({ groupError.value = "" }) { ChatRoomOkLabel(theme) } },
            containerColor = theme.surface,
        )
    }
}

/** Asks the room to take [jid] as a member; a refusal is told through [groupError]. */
internal suspend fun addGroupMemberRequest(
    repository: ChatRepository,
    conversation: ChatConversation,
    jid: String,
    groupError: MutableState<String>,
) {
    // A false result leads to an error that names the JID, which the error dialog in ChatRoom then
    // shows.
    if (!repository.addMemberToGroup(conversation.id, jid)) {
        groupError.value = "Не удалось добавить $jid: нет связи или недостаточно прав."
    }
}

/**
 * Saves the first message in view as the chat's scroll anchor, or clears it when the list is at its
 * newest message. Nothing is saved before the list has been put at its first position, so the
 * opening scroll never overwrites the anchor it restores.
 */
internal fun chatRoomSaveScrollAnchor(
    listState: LazyListState,
    chatRepository: ChatRepository,
    scrollAnchorKey: String,
    displayedNow: State<List<ChatMessage>>,
    positioned: MutableState<Boolean>,
) {
    // This prevents the restoring scroll from saving over the anchor it is still looking for.
    if (!positioned.value) return
    val messages = displayedNow.value
    // With no visible items, nothing is saved and the stored anchor is kept.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return
    // Item 0 is the header, so message i is item i + 1.
    val anchor = if (lastVisible >= messages.size) null else messages.getOrNull(listState.firstVisibleItemIndex - 1)?.id
    chatRepository.setScrollAnchor(scrollAnchorKey, anchor)
}

/** The search field that replaces the top bar, with the match count and previous/next. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChatRoomSearchBar(
    theme: ColorThemeConfig,
    isChatSearchOpen: MutableState<Boolean>,
    chatSearchQuery: MutableState<String>,
    currentSearchMatchIndex: MutableState<Int>,
    matchCount: Int,
) {
    // Takes the place of the normal top bar while search is open. The ✕ closes it, but the query
    // is left as it is.
    TopAppBar(
        navigationIcon = { IconButton(onClick = { isChatSearchOpen.value = false }) { Text("✕", color = theme.text, fontSize = 18.sp) } },
        title = {
            UnderlinedTextField(
                chatSearchQuery.value, { chatSearchQuery.value = it; currentSearchMatchIndex.value = 0 }, "Поиск в чате",
                textColor = theme.text, placeholderColor = theme.mutedText, lineColor = theme.accent,
            )
        },
        actions = {
            Text(if (matchCount == 0) "0/0" else "${currentSearchMatchIndex.value + 1}/$matchCount", color = theme.mutedText, fontSize = 13.sp)
            TextButton(onClick = { if (currentSearchMatchIndex.value > 0) currentSearchMatchIndex.value-- }) { Text("▲", color = theme.text) }
            TextButton(onClick = { if (currentSearchMatchIndex.value < matchCount - 1) currentSearchMatchIndex.value++ }) { Text("▼", color = theme.text) }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = theme.surface),
    )
}

/** "All" and the chat's topics; a long press on a topic offers rename and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ChatRoomTopicsRow(
    theme: ColorThemeConfig,
    topics: List<ChatTopic>,
    selectedTopicId: MutableState<String?>,
    topicToRename: MutableState<ChatTopic?>,
    renameTopicTitle: MutableState<String>,
    topicToDelete: MutableState<ChatTopic?>,
    showNewTopicDialog: MutableState<Boolean>,
    newTopicTitle: MutableState<String>,
) {
    // The topic whose menu is open, or null. Because the comparison is by equality, at most one
    // menu is open at a time.
    var menuFor by remember { mutableStateOf<ChatTopic?>(null) }
    // A pill label. It is filled with the accent colour when selected and can take an optional
    // long press.
    @Composable
    fun Chip(label: String, selected: Boolean, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) = Text(
        label, color = if (selected) theme.background else theme.text, fontSize = 13.sp, maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) theme.accent else theme.text.copy(alpha = 0.08f))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 12.dp, vertical = 5.dp),
    )
    // Scrolls sideways, so any number of topics fits in one row.
    Row(
        Modifier.fillMaxWidth().background(theme.surface).horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // "Все" means no topic, which shows the whole chat.
        Chip("Все", selectedTopicId.value == null) { selectedTopicId.value = null }
        topics.forEach { topic ->
            Box {
                Chip("# ${topic.title}", selectedTopicId.value == topic.id, onLongClick = { menuFor = topic }) { selectedTopicId.value = topic.id }
                // Each topic has its own menu, anchored in its own Box, and it opens when menuFor
                // equals this topic.
                DropdownMenu(expanded = menuFor == topic, onDismissRequest = { menuFor = null }, modifier = Modifier.background(theme.surface)) {
                    // Fills in the current title before naming the topic, so the rename field
                    // starts with it.
                    DropdownMenuItem(text = { Text("Переименовать", color = theme.text) }, onClick = {
                        menuFor = null
                        renameTopicTitle.value = topic.title
                        topicToRename.value = topic
                    })
                    DropdownMenuItem(text = { Text("Удалить", color = theme.text) }, onClick = {
                        menuFor = null
                        topicToDelete.value = topic
                    })
                }
            }
        }
        // The title is cleared before the dialog opens, so earlier input does not appear again.
        Chip("＋ Тема", false) {
            newTopicTitle.value = ""
            showNewTopicDialog.value = true
        }
    }
}

/**
 * The composer: the message being answered or edited, attachments (photo, camera, file), the text
 * field, and send, or voice recording while the field is empty.
 */
@Composable
private fun ChatRoomComposer(
    theme: ColorThemeConfig,
    isMonochromeIcons: Boolean,
    mediaPicker: PlatformMediaPicker,
    inputText: MutableState<String>,
    replyingTo: MutableState<ChatMessage?>,
    editingMessage: MutableState<ChatMessage?>,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    onTyped: () -> Unit,
    onSend: () -> Unit,
    onPicked: (PickedFile, MessageType) -> Unit,
) {
    // Monochrome mode draws the icons in the text colour instead of the accent colour.
    val iconColor = if (isMonochromeIcons) theme.text else theme.accent
    var showAttachMenu by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // The padding keeps the composer above the navigation bar and the on-screen keyboard.
    Column(Modifier.fillMaxWidth().background(theme.surface).navigationBarsPadding().imePadding()) {
        replyingTo.value?.let { msg -> ComposerNote(theme, "Ответ", msg.body) { replyingTo.value = null } }
        editingMessage.value?.let { msg ->
            ComposerNote(theme, "✎ Редактирование", msg.body) {
                // Cancelling an edit brings back the saved draft, just as sending an edit does.
                editingMessage.value = null
                inputText.value = chatRepository.getDraft(conversation.id)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                Text("📎", color = iconColor, fontSize = 22.sp, modifier = Modifier.clip(CircleShape).clickable { showAttachMenu = true }.padding(8.dp))
                DropdownMenu(expanded = showAttachMenu, onDismissRequest = { showAttachMenu = false }, modifier = Modifier.background(theme.surface)) {
                    // Photos and camera shots are sent as IMAGE, which routes them through image
                    // preparation in sendPicked.
                    DropdownMenuItem(text = { Text("🖼 Фото", color = theme.text) }, onClick = {
                        showAttachMenu = false
                        mediaPicker.launchImagePicker { onPicked(it, MessageType.IMAGE) }
                    })
                    DropdownMenuItem(text = { Text("📷 Камера", color = theme.text) }, onClick = {
                        showAttachMenu = false
                        mediaPicker.launchCamera { onPicked(it, MessageType.IMAGE) }
                    })
                    DropdownMenuItem(text = { Text("📄 Файл", color = theme.text) }, onClick = {
                        showAttachMenu = false
                        mediaPicker.launchFilePicker { onPicked(it, MessageType.FILE) }
                    })
                }
            }
            TextField(
                value = inputText.value,
                onValueChange = { inputText.value = it; onTyped() },
                modifier = Modifier.weight(1f),
                placeholder = { EditingTitleText(theme, editingMessage) },
                maxLines = 5,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedTextColor = theme.text, unfocusedTextColor = theme.text,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // While editing, send stays visible even with blank text. sendText then returns
            // without doing anything.
            if (inputText.value.isNotBlank() || editingMessage.value != null) {
                Text("➤", color = iconColor, fontSize = 22.sp, modifier = Modifier.clip(CircleShape).clickable(onClick = onSend).padding(8.dp))
            } else {
                // A tap starts recording and the next tap sends it as a voice message.
                Text(
                    if (isRecording) "⏹" else "🎤", color = if (isRecording) Color(0xFFEF4444) else iconColor, fontSize = 22.sp,
                    modifier = Modifier.clip(CircleShape).clickable {
                        if (!isRecording) {
                            // The button turns to "⏹" only if the callback reports that recording
                            // started. A failed start leaves the microphone showing.
                            mediaPicker.startVoiceRecording { started -> isRecording = started }
                        } else {
                            // Reset before stopping, so the button returns to the microphone at
                            // once. A null file sends nothing.
                            isRecording = false
                            mediaPicker.stopVoiceRecording { file -> if (file != null) onPicked(file, MessageType.AUDIO) }
                        }
                    }.padding(8.dp),
                )
            }
        }
    }
}

/**
 * A one-line preview of the message being answered or edited, with an accent bar and a close
 * button.
 */
@Composable
private fun ComposerNote(theme: ColorThemeConfig, title: String, body: String, onClose: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).height(34.dp).background(theme.accent))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = theme.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = theme.text.copy(alpha = 0.75f), fontSize = 13.sp, maxLines = 1)
        }
        Text("✕", color = theme.mutedText, fontSize = 16.sp, modifier = Modifier.clip(CircleShape).clickable(onClick = onClose).padding(8.dp))
    }
}

/** Back to the message a quote was opened from, or down to the newest message. */
@Composable
private fun ChatRoomJumpButton(
    theme: ColorThemeConfig,
    quoteJumpStack: SnapshotStateList<String>,
    listState: LazyListState,
    displayed: State<List<ChatMessage>>,
    coroutineScope: CoroutineScope,
    modifier: Modifier,
) {
    // Derived, so the button recomposes only when the end-of-list flag changes, not on every
    // scroll step.
    val atEnd by remember { derivedStateOf { !listState.canScrollForward } }
    // Hidden when there is no quote to return to and the list is already at its end.
    if (quoteJumpStack.isEmpty() && atEnd) return
    Text(
        if (quoteJumpStack.isNotEmpty()) "↩" else "↓", color = theme.text, fontSize = 20.sp,
        modifier = modifier.padding(12.dp).clip(CircleShape).background(theme.surface).clickable {
            coroutineScope.launch {
                // Returning to a quote takes priority over going down to the newest message.
                if (quoteJumpStack.isNotEmpty()) scrollToQuotedMessage(quoteJumpStack, listState, displayed)
                else scrollToLastMessageAlt(listState, displayed)
            }
        }.padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** The free answer to a form that allows one ("Другое…"). */
@Composable
private fun ChatRoomFormAnswerDialog(
    theme: ColorThemeConfig,
    msg: ChatMessage,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    pendingFormMessage: MutableState<ChatMessage?>,
) {
    // Lives only as long as the dialog, so every form starts with an empty answer.
    var answer by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { pendingFormMessage.value = null },
        title = { Text(msg.formData?.title?.ifBlank { null } ?: "Свой ответ", color = theme.text, fontWeight = FontWeight.Bold) },
        text = { UnderlinedTextField(answer, { answer = it }, "Ваш ответ", textColor = theme.text, placeholderColor = theme.mutedText, lineColor = theme.accent) },
        confirmButton = {
            TextButton(enabled = answer.isNotBlank(), onClick = {
                chatRepository.answerFormChoice(conversation.id, msg.id, answer.trim(), answer.trim())
                pendingFormMessage.value = null
            }) { Text("Отправить", color = theme.accent) }
        },
        dismissButton = { TextButton({ pendingFormMessage.value = null }) { ChatRoomCancelLabel(theme) } },
        containerColor = theme.surface,
    )
}

/** Adding a member from the group's info screen: contacts not yet in it, or a typed address. */
@Composable
private fun ChatRoomAddMemberDialog(
    theme: ColorThemeConfig,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    coroutineScope: CoroutineScope,
    allConversations: State<List<ChatConversation>>,
    savedContacts: State<List<SavedContact>>,
    groupError: MutableState<String>,
    showAddMemberDialog: MutableState<Boolean>,
    accountDomain: String,
) {
    // The search text and the typed address are local to the dialog and start empty each time it
    // opens.
    val memberSearchQuery = remember { mutableStateOf("") }
    val customJidInput = remember { mutableStateOf("") }
    // (jid, name) of every contact not in the group yet, each bare JID once.
    val existingContacts = remember(allConversations.value, savedContacts.value, conversation.groupMembers) {
        // Members are lowercased so that comparison with the lowercased bare JIDs below ignores
        // case.
        val members = conversation.groupMembers.map { it.lowercase() }.toSet()
        (allConversations.value.filter { !it.isGroup }.map { it.contactJid to it.displayName } + savedContacts.value.map { it.jid to it.displayName })
            .map { (jid, name) -> jid.substringBefore("/").lowercase() to name }
            .filter { (jid, _) -> jid.contains("@") && jid !in members }
            .distinctBy { it.first }
    }
    // Trimmed and lowercased, so " Ann " finds the JID "anna@x" as well as the name "Ann". A blank
    // needle keeps every contact.
    val needle = memberSearchQuery.value.trim().lowercase()
    val filteredContacts = existingContacts.filter { (jid, name) -> needle.isBlank() || jid.contains(needle) || name.lowercase().contains(needle) }
    // The confirm slot is left empty. Adding a member happens from inside the dialog content.
    AlertDialog(
        onDismissRequest = { showAddMemberDialog.value = false },
        title = { Text("Добавить участника", color = theme.text, fontWeight = FontWeight.Bold) },
        text = {
            ChatRoomAddMemberContent(
                theme, memberSearchQuery, filteredContacts, chatRepository, conversation, coroutineScope, existingContacts,
                groupError, showAddMemberDialog, accountDomain, customJidInput,
            )
        },
        confirmButton = { },
        dismissButton = { TextButton({ showAddMemberDialog.value = false }) { ChatRoomCancelLabel(theme) } },
        containerColor = theme.surface,
    )
}
