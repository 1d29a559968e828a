/*
 * Renders every modal layer of a chat room: the topic delete, rename and create dialogs, the
 * contact QR code, OMEMO security, the full-screen image viewer and text reader, text selection,
 * forwarding, message deletion and adding a group member. Each layer appears only while its own
 * caller-owned state is set, either a true flag or a non-null value. Each layer closes by
 * resetting that same state. Each check is independent, so more than one layer can be composed at
 * once. Repository writes run in coroutines, and the dialog state is reset only after the write
 * has returned.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.BridgeLog
import im.bridge.crypto.OmemoManager
import im.bridge.crypto.OmemoSecurityDialog
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.ChatTopic
import im.bridge.database.MessageType
import im.bridge.database.SavedContact
import im.bridge.database.mediaFileName
import im.bridge.platform.PlatformBackHandler
import im.bridge.platform.PlatformMediaPicker
import im.bridge.qr.ContactQrDialog
import im.bridge.ui.BridgeAvatar
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.FullScreenImageViewer
import im.bridge.ui.danger
import im.bridge.ui.formatTimestamp
import im.bridge.ui.markdown.MarkdownView
import im.bridge.ui.mutedText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own. Every flag, selection and text buffer is a State or MutableState
 * passed in by the caller, so writes made here recompose the chat screen and the caller's writes
 * open these dialogs. The injected coroutineScope is used only by the add-member action.
 */
class ChatRoomDialogs(
    private val theme: ColorThemeConfig,
    private val conversation: ChatConversation,
    private val accountDomain: String,
    private val topicToDelete: MutableState<ChatTopic?>,
    private val topicToRename: MutableState<ChatTopic?>,
    private val showNewTopicDialog: MutableState<Boolean>,
    private val userJid: String,
    private val omemoManager: OmemoManager,
    private val mediaPicker: PlatformMediaPicker?,
    private val showContactQr: MutableState<Boolean>,
    private val selectedTopicId: MutableState<String?>,
    private val chatRepository: ChatRepository,
    private val chatTopicsVersion: MutableState<Int>,
    private val renameTopicTitle: MutableState<String>,
    private val newTopicTitle: MutableState<String>,
    private val showOmemoSecurityDialog: MutableState<Boolean>,
    private val messages: State<List<ChatMessage>>,
    private val fullScreenImageUrl: MutableState<String?>,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
    private val forwardingImageSource: MutableState<String?>,
    private val showForwardDialog: MutableState<Boolean>,
    private val fullScreenReaderText: MutableState<String?>,
    private val clipboardManager: ClipboardManager,
    private val selectTextMessage: MutableState<ChatMessage?>,
    private val allConversations: State<List<ChatConversation>>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val showAddMemberDialog: MutableState<Boolean>,
    private val savedContacts: State<List<SavedContact>>,
    private val coroutineScope: CoroutineScope,
    private val groupError: MutableState<String>,
) {
    // Called on every recomposition. The blocks run in a fixed order, and each one reads its own
    // state, so the order matters only when several layers are open at the same time.
    @Composable
    fun Content() {
        // Shown while showContactQr is true. Dismissing the dialog sets the flag back to false.
        if (showContactQr.value) {
            ContactQrDialog(theme, conversation.contactJid, conversation.displayName, accountDomain, onDismiss = { showContactQr.value = false })
        }

        // The let captures the topic for this composition. Dismissing or cancelling clears
        // topicToDelete, which removes the dialog on the next recomposition.
        topicToDelete.value?.let { topic ->
            // deleteTopic also drops the topic's messages, as the dialog text says.
            AlertDialog(
                onDismissRequest = { topicToDelete.value = null },
                confirmButton = { DeleteTopicConfirmButton(selectedTopicId, topic, chatRepository, conversation, chatTopicsVersion, topicToDelete)() },
                dismissButton = { TextButton({ topicToDelete.value = null }) { Text("Отмена", color = theme.mutedText) } },
                title = { DeleteSubtopicTitle(theme)() },
                text = { TopicDeleteMessage(topic, theme)() },
                containerColor = theme.surface,
            )
        }

        // The rename field writes every keystroke into renameTopicTitle, and the confirm button
        // receives that same state. Cancel clears topicToRename to close the dialog.
        topicToRename.value?.let { topic ->
            AlertDialog(
                onDismissRequest = { topicToRename.value = null },
                confirmButton = { RenameTopicConfirmButton(chatRepository, conversation, topic, chatTopicsVersion, topicToRename, theme, renameTopicTitle)() },
                dismissButton = { CancelTextButton(topicToRename, theme)() },
                title = { Text("Переименовать тему", color = theme.text, fontWeight = FontWeight.Bold) },
                text = { UnderlinedTextField(renameTopicTitle.value, { renameTopicTitle.value = it }, "Новое название", singleLine = true, textColor = theme.text, placeholderColor = theme.mutedText, lineColor = theme.accent) },
                containerColor = theme.surface,
            )
        }

        // newTopicTitle is shared between the field and the button. The button is enabled only
        // while the trimmed text is non-empty.
        if (showNewTopicDialog.value) {
            AlertDialog(
                onDismissRequest = { showNewTopicDialog.value = false },
                confirmButton = {
                    val scope = rememberCoroutineScope()
                    TextButton({
                        // A title made only of whitespace, for example "   ", trims to an empty
                        // string, so the click does nothing.
                        val title = newTopicTitle.value.trim()
                        if (title.isNotEmpty()) {
                            // The scope is remembered inside the dialog's button, so it is
                            // cancelled when the dialog leaves composition. For this reason the
                            // flag is cleared last, after createTopic has returned. Clearing it
                            // first could cancel the coroutine before the topic is selected.
                            scope.launch {
                                val topic = chatRepository.createTopic(conversation.id, title)
                                // Bumping chatTopicsVersion signals observers of the topic list to
                                // reload it. It also lets the new topic.id be selected right
                                // after.
                                chatTopicsVersion.value++
                                selectedTopicId.value = topic.id
                                // Closing the dialog is the final step, so a failing createTopic
                                // leaves the dialog open.
                                showNewTopicDialog.value = false
                            }
                        }
                    }, enabled = newTopicTitle.value.trim().isNotEmpty()) { Text("Создать", color = theme.accent) }
                },
                dismissButton = { TextButton({ showNewTopicDialog.value = false }) { Text("Отмена", color = theme.mutedText) } },
                title = { Text("Новая тема", color = theme.text, fontWeight = FontWeight.Bold) },
                text = { ChatRoomTopicField(theme, newTopicTitle)() },
                containerColor = theme.surface,
            )
        }

        // The QR scan is offered only through mediaPicker. When mediaPicker is null, the scan
        // callback does nothing.
        if (showOmemoSecurityDialog.value) {
            OmemoSecurityDialog(
                contactJid = conversation.contactJid,
                contactName = conversation.displayName,
                userJid = userJid,
                omemoManager = omemoManager,
                theme = theme,
                onScanContactQr = {
                    mediaPicker?.launchQrScanner { scanned ->
                        val result = omemoManager.processScannedQr(scanned)
                        // processScannedQr returns a Result. Both branches only write a log entry
                        // and change no UI state, so the dialog stays open either way.
                        if (result.isSuccess) {
                            BridgeLog.i("BridgeOmemo", "Verified OMEMO keys via QR scan: ${result.getOrNull()}")
                        } else {
                            // A failed parse logs only the exception message, which may be null.
                            BridgeLog.w("BridgeOmemo", "Failed to parse OMEMO QR: ${result.exceptionOrNull()?.message}")
                        }
                    }
                },
                onDismiss = { showOmemoSecurityDialog.value = false },
                messages = messages.value,
            )

        }

        // Shown while fullScreenImageUrl is set. Both the platform back handler and onDismiss
        // clear it to close the viewer.
        fullScreenImageUrl.value?.let { imageUrl ->
            PlatformBackHandler { fullScreenImageUrl.value = null }
            // Images can be stored either as mediaUrl or as a plain body (forwarded photos are
            // saved as a body), so both fields are matched. The last match wins when the
            // same URL was sent more than once.
            val mediaMessage = messages.value.lastOrNull { it.mediaUrl == imageUrl || it.body == imageUrl }
            // The sender label falls back to the contact's name when no message matches the URL.
            // For example, a URL that matches no message is shown with conversation.displayName
            // and an empty time.
            val senderName = when {
                mediaMessage == null -> conversation.displayName
                mediaMessage.isIncoming -> conversation.displayName
                else -> "Вы"
            }
            // formatTimestamp runs only when a message matched the URL. Otherwise the viewer gets
            // an empty string.
            val formattedTime = mediaMessage?.let { formatTimestamp(it.timestamp) } ?: ""
            
            // The download, forward and share actions act on the URL that is open. Download and
            // share do nothing when mediaPicker is null.
            FullScreenImageViewer(
                imageUrl = imageUrl,
                senderName = senderName,
                formattedTime = formattedTime,
                onDismiss = { fullScreenImageUrl.value = null },
                onDownload = {
                    val suggestedName = mediaMessage?.let { msg -> mediaFileName(msg, imageUrl) }
                    mediaPicker?.saveMediaToGallery(imageUrl, suggestedName)
                },
                onForward = {
                    if (mediaMessage != null) {
                        // When the URL belongs to a known message, that whole message becomes the
                        // forward selection. This replaces any earlier selection.
                        selectedMessages.value = setOf(mediaMessage)
                    } else {
                        // When no message matches, only the raw URL is kept. The forward dialog's
                        // gate accepts either a non-empty selection or this source.
                        forwardingImageSource.value = imageUrl
                    }
                    showForwardDialog.value = true
                },
                onShare = {
                    mediaPicker?.shareImageFile(
                        uriOrPath = imageUrl,
                        title = "Поделиться фотографией"
                    )
                }
            )
        }

        // A full-screen reader for long text, shown while fullScreenReaderText is non-null. The
        // copied flag is remembered inside this block, so it resets once the reader closes and
        // reopens.
        fullScreenReaderText.value?.let { text ->
            var copied by remember { mutableStateOf(false) }
            // The Box fills its parent with the surface colour, so the reader covers whatever is
            // drawn under it.
            Box(Modifier.fillMaxSize().background(theme.surface)) {
                Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                    // The top bar is a fixed 56 dp row with the back control on the left and the
                    // copy control on the right.
                    Row(
                        Modifier.fillMaxWidth().height(56.dp).background(theme.surface).padding(horizontal = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Tapping the back row clears fullScreenReaderText, which closes the
                        // reader.
                        Row(
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable { fullScreenReaderText.value = null }.padding(horizontal = 8.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("←", color = theme.accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(6.dp))
                            Text("Назад в чат", color = theme.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // The whole text is copied as plain text, not the rendered markdown. The
                        // label then switches to the copied state until the reader closes.
                        Box(
                            Modifier.clip(RoundedCornerShape(8.dp)).background(theme.text.copy(alpha = 0.08f)).clickable {
                                clipboardManager.setText(AnnotatedString(text))
                                copied = true
                            }.padding(horizontal = 10.dp, vertical = 6.dp),
                        ) { Text(if (copied) "✓ Скопировано" else "Копировать", color = theme.text, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
                    }
                    // weight(1f) gives the scrolling body all the height left between the top bar
                    // and the bottom button.
                    Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 14.dp)) {
                        MarkdownView(text = text, color = theme.text, fontSize = 15.5.sp)
                    }
                    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
                        // This button does the same as the back row: it clears
                        // fullScreenReaderText and returns to the chat.
                        Button({ fullScreenReaderText.value = null }, Modifier.fillMaxWidth().height(48.dp), shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = theme.accent)) { Text("Сохранить и в чат") }
                    }
                }
            }
        }

        // The body can be selected in part; "copy all" places the full body on the clipboard and
        // closes the dialog.
        selectTextMessage.value?.let { msg ->
            AlertDialog(
                onDismissRequest = { selectTextMessage.value = null },
                title = { SelectTextLabel(theme)() },
                text = { SelectableMessageBody(msg, theme)() },
                confirmButton = { CopyAllButton(clipboardManager, msg, selectTextMessage, theme)() },
                dismissButton = { CloseButton(selectTextMessage, theme)() },
                containerColor = theme.surface,
            )
        }

        // The dialog needs both the flag and something to forward. If the flag is true but the
        // selection and image source are both empty, nothing is shown and the flag stays set.
        if (showForwardDialog.value && (selectedMessages.value.isNotEmpty() || forwardingImageSource.value != null)) {
            // Pick a destination, forward the selected messages (or the pending image), then clear the selection.
            val orderedForward = selectedMessages.value.sortedBy { it.timestamp }
            // The pending image takes priority. When it is set, no messages are forwarded, even if
            // a selection exists.
            val pendingImage = forwardingImageSource.value
            AlertDialog(
                onDismissRequest = { showForwardDialog.value = false; selectedMessages.value = emptySet(); forwardingImageSource.value = null },
                confirmButton = { /* forwarding is triggered from the recipient list in the body */ },
                dismissButton = { ForwardCancelButton(showForwardDialog, selectedMessages, forwardingImageSource, theme)() },
                title = { ForwardDialogTitle(pendingImage, orderedForward, theme)() },
                text = {
                    val scope = rememberCoroutineScope()
                    fun forwardTo(target: String) {
                        scope.launch {
                            // The target is either a contact JID from the list or the raw text the
                            // user typed. In both cases getOrCreateConversation resolves or
                            // creates the destination conversation.
                            val targetConv = chatRepository.getOrCreateConversation(target)
                            // Messages with a blank body send nothing. A selection made only of
                            // such messages closes the dialog without saving anything. The state
                            // is cleared only after every save has returned; this also closes the
                            // full-screen viewer, so forwarding from it lands back in the chat.
                            val toForward = if (pendingImage != null) emptyList() else orderedForward.filter { it.body.isNotBlank() }
                            // The forward action receives every piece of state it must reset. This
                            // includes fullScreenImageUrl, so that closing the viewer happens in
                            // the same step.
                            ForwardConfirmAction(toForward, pendingImage, targetConv, userJid, chatRepository, showForwardDialog, selectedMessages, forwardingImageSource, fullScreenImageUrl)()
                        }
                    }
                    Column {
                        // No confirm button exists, so forwarding starts only from a list row tap
                        // or from submitting the field.
                        Text("Напишите получателя и выберите его из списка ниже.", color = theme.mutedText, fontSize = 13.sp)
                        Spacer(Modifier.height(10.dp))
                        // The recipient text is remembered inside the dialog body, so it starts
                        // empty each time the dialog opens.
                        var recipient by remember { mutableStateOf("") }
                        val candidates = remember(allConversations.value, recipient) {
                            val needle = recipient.trim().lowercase()
                            allConversations.value
                                .filterNot { it.isGroup }
                                .filter { needle.isBlank() || it.displayName.lowercase().contains(needle) || it.contactJid.lowercase().contains(needle) }
                                .sortedByDescending { it.lastMessageTimestamp }
                        }
                        // Submitting the field forwards to the trimmed text as typed, even when it
                        // matches no row. Submitting an empty field is ignored.
                        BridgeTextField(
                            value = recipient, onValueChange = { recipient = it },
                            placeholder = "Имя или JID получателя",
                            textColor = theme.text, placeholderColor = theme.mutedText, lineColor = theme.accent.copy(alpha = 0.28f),
                            onSubmit = {
                                val target = recipient.trim()
                                if (target.isEmpty()) return@BridgeTextField
                                forwardTo(target)
                            },
                        )
                        Spacer(Modifier.height(10.dp))
                        // The list is capped at 320 dp of height and scrolls beyond that.
                        LazyColumn(Modifier.heightIn(max = 320.dp).fillMaxWidth()) {
                            // Each row forwards straight to that contact's JID. The rows are keyed
                            // by contactJid.
                            items(candidates, key = { it.contactJid }) { contact ->
                                Row(
                                    Modifier.fillMaxWidth().clickable { forwardTo(contact.contactJid) }.padding(horizontal = 10.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    BridgeAvatar(contact.avatarUrl, contact.displayName, theme, Modifier.size(28.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Column {
                                        Text(contact.displayName, color = theme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                        Text(contact.contactJid, color = theme.mutedText, fontSize = 10.sp, maxLines = 1)
                                    }
                                }
                            }
                            // The empty-state text appears only when no conversation passes the
                            // filter.
                            if (candidates.isEmpty()) item { Text("Ничего не найдено", color = theme.mutedText, fontSize = 12.sp) }
                        }
                    }
                },
                containerColor = theme.surface,
            )
        }

        // The dialog stays hidden when the selection is empty, even if the flag is set.
        if (showDeleteConfirmDialog.value && selectedMessages.value.isNotEmpty()) {
            // This is a snapshot of the selection. The list deleted below is the one the dialog
            // was opened with.
            val toDeleteList = selectedMessages.value.toList()
            // The count drives the title. For example, one message gives the singular title, and 3
            // messages give "Удалить 3 сообщения(й)?".
            val title = if (toDeleteList.size == 1) "Удалить сообщение?" else "Удалить ${toDeleteList.size} сообщения(й)?"
            // The body text depends only on whether every selected message is incoming. The
            // emptiness check above keeps all() from being true for an empty list.
            val body = if (toDeleteList.all { it.isIncoming }) "Сообщение далеко от собеседника. Это лишь локально удалит у вас." else "Сообщение удаляется и у вас, и у собеседника."
            AlertDialog(
                onDismissRequest = { showDeleteConfirmDialog.value = false; selectedMessages.value = emptySet() },
                confirmButton = {
                    // A selection with an own message is deleted "for all", as the text says.
                    if (!toDeleteList.all { it.isIncoming }) {
                        // A selection with at least one outgoing message uses the
                        // delete-for-everyone button. For example, 2 incoming messages plus 1 own
                        // message take this path.
                        DeleteMessagesForAllButton(toDeleteList, chatRepository, conversation, showDeleteConfirmDialog, selectedMessages)()
                    } else {
                        // A selection that is entirely incoming is deleted only locally. The scope
                        // is remembered in the button, so the state is reset only after every
                        // deletion has run.
                        val scope = rememberCoroutineScope()
                        Button(
                            onClick = {
                                scope.launch {
                                    // Deletions run one after another in the snapshot's order,
                                    // each by conversation id and message id.
                                    toDeleteList.forEach { chatRepository.deleteMessage(conversation.id, it.id) }
                                    // Closing comes after the loop, so a failing deleteMessage
                                    // leaves the dialog open with the selection kept.
                                    showDeleteConfirmDialog.value = false
                                    selectedMessages.value = emptySet()
                                }
                            },
                        ) { Text("Удалить") }
                    }
                },
                dismissButton = { DeleteMessagesCancelButton(showDeleteConfirmDialog, selectedMessages, theme)() },
                title = { Text(title, color = theme.danger, fontWeight = FontWeight.Bold) },
                text = { Text(body, color = theme.mutedText) },
                containerColor = theme.surface,
            )
        }

        // The typed query and the chosen JID are remembered inside this if block. Both start empty
        // each time the dialog opens.
        if (showAddMemberDialog.value) {
            val newMemberJid = remember { mutableStateOf("") }
            val memberQuery = remember { mutableStateOf("") }
            // Contacts that are not yet members, deduplicated by bare lowercase JID.
            val candidates = remember(allConversations.value, savedContacts.value, conversation.groupMembers) {
                // found holds (display name, normalized JID) pairs, and seen holds the JIDs
                // already added. Together they keep one entry per JID.
                val found = mutableListOf<Pair<String, String>>()
                val seen = mutableSetOf<String>()
                // Conversations are scanned before saved contacts. When both have the same JID,
                // the conversation's display name is the one kept.
                allConversations.value
                    .filter { !it.isGroup && it.contactJid.contains("@") && !conversation.groupMembers.contains(it.contactJid) }
                    .forEach { candidate ->
                        val jid = candidate.contactJid.substringBefore("/").lowercase()
                        if (!conversation.groupMembers.contains(jid) && seen.add(jid)) found += candidate.displayName to jid
                    }
                // Saved contacts go through the same filtering, normalizing and deduplicating, and
                // are appended after the conversations.
                savedContacts.value
                    .filter { !conversation.groupMembers.contains(it.jid) && it.jid.contains("@") }
                    .forEach { candidate ->
                        val jid = candidate.jid.substringBefore("/").lowercase()
                        // seen.add returns false for a JID that was already added, so a saved
                        // contact whose JID also has a conversation is skipped.
                        if (!conversation.groupMembers.contains(jid) && seen.add(jid)) found += candidate.displayName to jid
                    }
                found
            }
            // The filter uses the same case-insensitive substring match on the name or the JID. A
            // blank query returns every candidate.
            val filteredContacts = remember(memberQuery.value, candidates) {
                val needle = memberQuery.value.trim().lowercase()
                if (needle.isBlank()) candidates
                else candidates.filter { (name, jid) -> name.lowercase().contains(needle) || jid.lowercase().contains(needle) }
            }
            AlertDialog(
                onDismissRequest = { showAddMemberDialog.value = false },
                // The add action lives in the dialog body.
                confirmButton = { },
                dismissButton = { TextButton({ showAddMemberDialog.value = false }) { Text("Отмена", color = theme.text) } },
                title = { Text("Добавить участника", color = theme.text, fontWeight = FontWeight.Bold) },
                text = {
                    Column {
                        Text("Начните вводить имя или JID и выберите собеседника из выпадающего списка.", color = theme.mutedText, fontSize = 12.sp)
                        Spacer(Modifier.height(10.dp))
                        // The dropdown starts hidden and opens on the first keystroke. It closes
                        // again when a contact is picked or a JID is submitted.
                        var showDropdown by remember { mutableStateOf(false) }
                        Column(Modifier.fillMaxWidth()) {
                            // Typing alone never sets newMemberJid. It is set only by picking a
                            // row or by submitting text that contains '@'.
                            BridgeTextField(
                                value = memberQuery.value,
                                onValueChange = { memberQuery.value = it; showDropdown = true },
                                placeholder = "user@example.com или Имя",
                                textColor = theme.text, placeholderColor = theme.mutedText, lineColor = theme.accent.copy(alpha = 0.28f),
                                onSubmit = {
                                    val direct = memberQuery.value.trim()
                                    val looksLikeJid = direct.contains("@")
                                    if (looksLikeJid) {
                                        newMemberJid.value = direct.substringBefore("/").lowercase()
                                        memberQuery.value = direct
                                        showDropdown = false
                                    }
                                },
                            )
                            // The list is shown only while the dropdown is open and at least one
                            // contact matches.
                            if (showDropdown && filteredContacts.isNotEmpty()) {
                                LazyColumn(Modifier.heightIn(max = 180.dp).fillMaxWidth()) {
                                    // The JID is a safe row key here because the seen set allows
                                    // each JID into candidates only once.
                                    items(filteredContacts, key = { it.second }) { (name, jid) ->
                                        Row(Modifier.fillMaxWidth().clickable { newMemberJid.value = jid; memberQuery.value = name; showDropdown = false }.padding(horizontal = 8.dp, vertical = 6.dp)) {
                                            // Picking a row stores the JID as the target, and the
                                            // field then shows the name instead of the JID.
                                            Text("$name · $jid", color = theme.text, fontSize = 12.sp)
                                        }
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        Button(
                            onClick = {
                                val target = newMemberJid.value.trim()
                                if (target.contains("@")) {
                                    // This launches on the injected scope, not one remembered
                                    // inside the dialog. Closing the dialog below therefore does
                                    // not cancel the coroutine it runs in.
                                    coroutineScope.launch {
                                        // Any resource is stripped again before the JID is passed
                                        // to addMemberToGroup.
                                        chatRepository.addMemberToGroup(conversation.id, target.substringBefore("/"))
                                        // The error text is cleared and the dialog closed only
                                        // after addMemberToGroup returns.
                                        groupError.value = ""
                                        showAddMemberDialog.value = false
                                    }
                                } else {
                                    // This message is written to the caller's groupError state. It
                                    // is cleared again after a later successful add.
                                    groupError.value = "Введите корректный user@domain"
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = theme.accent),
                        ) { Text("Добавить") }
                    }
                },
                containerColor = theme.surface,
            )
        }

    }
}
