/*
 * Shows the main chat list in the padded screen area and turns each user action into a change of
 * hoisted Compose state or a repository call. Opening a chat stores it as active and marks it
 * read. Rename, delete and mute requests go back to the caller through nullable state holders. Pin
 * and archive toggles write the inverted flag straight to the repository.
 */
package im.bridge.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.xmpp.XmppClient
import im.bridge.ui.ColorThemeConfig

@Composable
fun AppChatListContent(
    innerPadding: PaddingValues,
    chatRepository: ChatRepository,
    xmppClient: XmppClient,
    themeConfig: ColorThemeConfig,
    conversations: State<List<ChatConversation>>,
    activeConversation: MutableState<ChatConversation?>,
    fullScreenAvatarPreviewUrl: MutableState<String?>,
    chatToRename: MutableState<ChatConversation?>,
    chatToDelete: MutableState<ChatConversation?>,
    chatToMute: MutableState<ChatConversation?>
) {
    Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
        // Messages and drafts come from the repository, and getDrafts() runs again each time this
        // function recomposes.
        ChatList(
            conversations = conversations.value,
            xmppClient = xmppClient,
            getMessagesFlow = { chatRepository.getMessagesFlow(it) },
            drafts = chatRepository.getDrafts(),
            themeConfig = themeConfig,
            totalUnreadCount = 0,
            currentUserPresence = "",
            onOpenChat = { conv -> 
                activeConversation.value = conv
                chatRepository.markAsRead(conv.id)
            },
            onOpenAvatarPreview = { conv -> 
                if (!conv.avatarUrl.isNullOrBlank()) {
                    // A null or blank avatar URL leaves the preview state unchanged.
                    fullScreenAvatarPreviewUrl.value = conv.avatarUrl
                }
            },
            onRenameRequest = { conv -> chatToRename.value = conv },
            onDeleteRequest = { conv -> chatToDelete.value = conv },
            onMuteRequest = { conv -> 
                // A muted chat is unmuted right away; otherwise the chat is handed on for muting
                if (conv.isMutedNow(currentTimeMillis())) {
                    // Unmuting writes 0 for the chat straight to the repository, and chatToMute is
                    // left untouched.
                    chatRepository.setMuted(conv.id, 0)
                } else {
                    chatToMute.value = conv
                }
            },
            onPinToggle = { conv -> chatRepository.setPinned(conv.id, !conv.isPinned) },
            onArchiveToggle = { conv -> chatRepository.setArchived(conv.id, !conv.isArchived) },
            isMainList = true
        )
    }
}
