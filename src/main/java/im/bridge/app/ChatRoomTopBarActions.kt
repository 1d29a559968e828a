package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.MessageType
import im.bridge.database.mediaFileName
import im.bridge.database.mimeTypeForName
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.WhatsAppCallsIcon
import im.bridge.ui.WhatsAppCopyIcon
import im.bridge.ui.WhatsAppDownloadIcon
import im.bridge.ui.WhatsAppEditIcon
import im.bridge.ui.WhatsAppForwardIcon
import im.bridge.ui.WhatsAppMoreVertIcon
import im.bridge.ui.WhatsAppPlusUserIcon
import im.bridge.ui.WhatsAppReplyIcon
import im.bridge.ui.WhatsAppTrashIcon
import im.bridge.ui.WhatsAppVideoCallIcon

/**
 * Top bar actions while messages are selected. Every action that completes directly clears the
 * selection afterwards.
 */
@Composable
@Suppress("FunctionName")
internal fun RowScope.ChatRoomSelectionTopBarActions(
    clipboardManager: ClipboardManager,
    isSingleSelection: Boolean,
    activeMsg: ChatMessage,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    inputText: MutableState<String>,
    replyingTo: MutableState<ChatMessage?>,
    mediaPicker: PlatformMediaPicker?,
    selectedMessages: MutableState<Set<ChatMessage>>,
    theme: ColorThemeConfig,
    selectTextMessage: MutableState<ChatMessage?>,
    editingMessage: MutableState<ChatMessage?>,
    showForwardDialog: MutableState<Boolean>,
    showDeleteConfirmDialog: MutableState<Boolean>,
) {
    // Only text messages with non-blank bodies are copied. The copy action is hidden when there
    // are none.
    val selectedTextMessages = selectedMessages.value.filter {
        it.type == MessageType.TEXT && it.body.isNotBlank()
    }
    if (selectedTextMessages.isNotEmpty()) {
        Box(
            modifier = Modifier.clickable {
                // Copies the selected text messages in order, separated by blank lines
                clipboardManager.setText(
                    AnnotatedString(selectedTextMessages.sortedBy { it.id }.joinToString("\n\n") { it.body })
                )
                selectedMessages.value = emptySet()
            }.padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            WhatsAppCopyIcon(theme.text, Modifier.size(20.dp))
        }

        if (isSingleSelection && activeMsg.type == MessageType.TEXT && activeMsg.body.isNotBlank()) {
            Box(
                modifier = Modifier.clickable {
                    selectTextMessage.value = activeMsg
                    selectedMessages.value = emptySet()
                }.padding(horizontal = 8.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Aa",
                    color = theme.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }

    if (isSingleSelection && !activeMsg.isIncoming && activeMsg.type == MessageType.TEXT) {
        Box(
            modifier = Modifier.clickable {
                // The unsent input is saved as a draft before it is overwritten with the message
                // body, so entering edit mode does not lose what was typed.
                chatRepository.setDraft(conversation.id, inputText.value)
                editingMessage.value = activeMsg
                // Edit and reply exclude each other: starting an edit clears any reply target, and
                // starting a reply clears any edit.
                replyingTo.value = null
                inputText.value = activeMsg.body
                selectedMessages.value = emptySet()
            }.padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            WhatsAppEditIcon(theme.text, Modifier.size(20.dp))
        }
    }

    if (isSingleSelection) {
        val mediaUrl = activeMsg.mediaUrl?.takeIf { it.isNotBlank() } ?: activeMsg.body.trim().takeIf {
            it.startsWith("http://") || it.startsWith("https://") || it.startsWith("aesgcm://")
        }
        if (activeMsg.type == MessageType.IMAGE || activeMsg.type == MessageType.FILE || activeMsg.type == MessageType.VIDEO || activeMsg.type == MessageType.AUDIO) {
            if (!mediaUrl.isNullOrBlank()) {
                Box(
                    modifier = Modifier.clickable {
                        val fileName = mediaFileName(activeMsg, mediaUrl)
                        // Images go to the gallery and other media to downloads with a MIME type
                        // from the file name. With no mediaPicker nothing is saved, but the
                        // selection is still cleared.
                        if (activeMsg.type == MessageType.IMAGE) mediaPicker?.saveMediaToGallery(mediaUrl, fileName)
                        else mediaPicker?.saveToDownloads(mediaUrl, fileName, mimeTypeForName(fileName, activeMsg.type))
                        selectedMessages.value = emptySet()
                    }.padding(horizontal = 8.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) { WhatsAppDownloadIcon(theme.text, Modifier.size(20.dp)) }
            }
        }
    }

    // Reply is hidden for call logs and for messages whose id starts with "form_".
    if (isSingleSelection && activeMsg.type != MessageType.CALL_LOG && !activeMsg.id.startsWith("form_")) {
        Box(
            modifier = Modifier.clickable {
                replyingTo.value = activeMsg
                editingMessage.value = null
                selectedMessages.value = emptySet()
            }.padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            WhatsAppReplyIcon(theme.text, Modifier.size(20.dp))
        }
    }

    // Forward and delete show for any selection, including several messages. They only open a
    // dialog and leave the selection in place.
    Box(
        modifier = Modifier.clickable { showForwardDialog.value = true }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        WhatsAppForwardIcon(theme.text, Modifier.size(20.dp))
    }

    Box(
        modifier = Modifier
            .clickable { showDeleteConfirmDialog.value = true }
            .padding(start = 8.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        WhatsAppTrashIcon(theme.text, Modifier.size(20.dp))
    }
}

/** Top app bar actions of the chat room: add member, calls and the overflow menu. */
@Composable
internal fun RowScope.ChatRoomTopBarActions(
    conversation: ChatConversation,
    chatRepository: ChatRepository,
    onVideoCall: () -> Unit,
    onAudioCall: () -> Unit,
    showAddMemberDialog: MutableState<Boolean>,
    theme: ColorThemeConfig,
    showChatMenu: MutableState<Boolean>,
    isChatSearchOpen: MutableState<Boolean>,
    chatSearchQuery: MutableState<String>,
    currentSearchMatchIndex: MutableState<Int>,
    showContactQr: MutableState<Boolean>,
    showContactInfoScreen: MutableState<Boolean>,
) {
    // The add-member icon appears when either the flag or the JID marks a group, so a group is
    // caught even if isGroup was never set on it.
    if (conversation.isGroup || conversation.contactJid.contains("@groups.")) {
        // Real groups may only be extended by members who can manage them
        val canAddMembers = if (chatRepository.isRealGroup(conversation)) {
            chatRepository.canManageGroup(conversation)
        } else {
            // Conversations that are not real groups skip the permission check, so anyone in them
            // may add members.
            true
        }
        if (canAddMembers) {
            Box(
                modifier = Modifier
                    .clickable { showAddMemberDialog.value = true }
                    .padding(
                        horizontal = 6.dp,
                        vertical = 6.dp
                    ),
                contentAlignment = Alignment.Center
            ) {
                WhatsAppPlusUserIcon(tint = theme.accent, modifier = Modifier.size(22.dp))
            }
        }
    }
    // Only the isGroup flag hides the call buttons. A conversation whose JID contains "@groups."
    // but whose flag is false shows the add-member icon and both call buttons.
    if (!conversation.isGroup) {
        Box(
            modifier = Modifier
                .clickable(onClick = onVideoCall)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            WhatsAppVideoCallIcon(tint = theme.text, modifier = Modifier.size(22.dp))
        }
        Box(
            modifier = Modifier
                .clickable(onClick = onAudioCall)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            WhatsAppCallsIcon(tint = theme.text, filled = false, modifier = Modifier.size(20.dp))
        }
    }
    // The DropdownMenu is placed next to the icon inside this Box because the menu anchors to its
    // parent layout. The end padding of 12.dp keeps the icon off the bar's edge.
    Box(modifier = Modifier.padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp)) {
        Box(
            modifier = Modifier
                .clickable {
                    // The caller owns the open state, so it can also close or reopen the menu.
                    showChatMenu.value = true
                }
                .padding(4.dp),
            contentAlignment = Alignment.Center
        ) {
            WhatsAppMoreVertIcon(tint = theme.text, modifier = Modifier.size(20.dp))
        }
        DropdownMenu(
            expanded = showChatMenu.value,
            onDismissRequest = {
                showChatMenu.value = false
            },
            modifier = Modifier.background(theme.surface)
        ) {
            // Each item clears showChatMenu before raising its own flag, so the menu never stays
            // open over the screen it launches.
            with(ChatRoomMenuContent(showChatMenu, isChatSearchOpen, chatSearchQuery, currentSearchMatchIndex, theme, showContactQr, conversation, showContactInfoScreen)) { Content() }
        }
    }
}