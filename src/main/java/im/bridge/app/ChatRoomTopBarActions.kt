package im.bridge.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import im.bridge.ui.WhatsAppCopyIcon
import im.bridge.ui.WhatsAppDownloadIcon
import im.bridge.ui.WhatsAppEditIcon
import im.bridge.ui.WhatsAppForwardIcon
import im.bridge.ui.WhatsAppReplyIcon
import im.bridge.ui.WhatsAppTrashIcon

/**
 * Every action that completes directly clears the selection afterwards.
 */
@Composable
@Suppress("FunctionName")
internal fun RowScope.ChatRoomTopBarActions(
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
