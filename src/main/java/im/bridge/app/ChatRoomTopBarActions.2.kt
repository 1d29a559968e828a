package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.WhatsAppCallsIcon
import im.bridge.ui.WhatsAppMoreVertIcon
import im.bridge.ui.WhatsAppPlusUserIcon
import im.bridge.ui.WhatsAppSearchIcon
import im.bridge.ui.WhatsAppVideoCallIcon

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
            DropdownMenuItem(
                text = {
                    Text(
                        "View Contact",
                        fontSize = 14.sp,
                        color = theme.text
                    )
                },
                onClick = {
                    showChatMenu.value = false
                    showContactQr.value = true
                },
                modifier = Modifier,
                enabled = true,
                colors = MenuItemColors(
                    textColor = theme.text,
                    leadingIconColor = theme.text,
                    trailingIconColor = theme.mutedText,
                    disabledTextColor = theme.mutedText,
                    disabledLeadingIconColor = theme.mutedText,
                    disabledTrailingIconColor = theme.mutedText,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                interactionSource = null
            )
            // Search opens with an empty query and match index 0, so the text and position from an
            // earlier search never carry into a new one.
            DropdownMenuItem(
                text = {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        WhatsAppSearchIcon(tint = theme.text, modifier = Modifier.size(20.dp))
                        Text("Search", fontSize = 14.sp, color = theme.text)
                    }
                },
                onClick = {
                    showChatMenu.value = false
                    isChatSearchOpen.value = true
                    chatSearchQuery.value = ""
                    currentSearchMatchIndex.value = 0
                },
                modifier = Modifier,
                enabled = true,
                colors = MenuItemColors(
                    textColor = theme.text,
                    leadingIconColor = theme.text,
                    trailingIconColor = theme.mutedText,
                    disabledTextColor = theme.mutedText,
                    disabledLeadingIconColor = theme.mutedText,
                    disabledTrailingIconColor = theme.mutedText,
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                interactionSource = null
            )
        }
    }
}
