/*
 * Builds the three items of a chat room's dropdown menu: in-chat search, the contact's QR code,
 * and contact or group info. The caller owns every MutableState passed in and reacts to the flags
 * this code sets. Content must run inside a ColumnScope, such as a DropdownMenu's content lambda.
 * Each click first closes the menu through showChatMenu and then raises the flag for the chosen
 * mode or screen. The top-level helpers draw each label at 14 sp and each icon at 20 dp in the
 * theme's text colour.
 */
package im.bridge.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.WhatsAppLinkIcon
import im.bridge.ui.WhatsAppSearchIcon

class ChatRoomMenuContent(
    private val showChatMenu: MutableState<Boolean>,
    private val isChatSearchOpen: MutableState<Boolean>,
    private val chatSearchQuery: MutableState<String>,
    private val currentSearchMatchIndex: MutableState<Int>,
    private val theme: ColorThemeConfig,
    private val showContactQr: MutableState<Boolean>,
    private val conversation: ChatConversation,
    private val showContactInfoScreen: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        DropdownMenuItem(
            text = { searchMenuItemText(theme = theme) },
            onClick = remember(showChatMenu, isChatSearchOpen, chatSearchQuery, currentSearchMatchIndex) {
                {
                        showChatMenu.value = false
                        isChatSearchOpen.value = true
                        // Clearing the query and setting the match index back to 0 makes each
                        // newly opened search start fresh rather than keep an earlier query and
                        // match position.
                        chatSearchQuery.value = ""
                        currentSearchMatchIndex.value = 0
                }
            },
            leadingIcon = { searchMenuItemIcon(theme = theme) }
        )
        DropdownMenuItem(
            text = { contactQrMenuItemText(theme = theme) },
            onClick = remember(showChatMenu) {
                {
                        showChatMenu.value = false
                        showContactQr.value = true
                }
            },
            leadingIcon = { contactQrMenuItemIcon(theme = theme) }
        )
        DropdownMenuItem(
            text = { infoMenuItemText(conversation = conversation, theme = theme) },
            onClick = remember(showChatMenu) {
                {
                        showChatMenu.value = false
                        // Only the flag is set here; opening the info screen is left to whatever
                        // observes showContactInfoScreen.
                        showContactInfoScreen.value = true
                }
            },
            leadingIcon = { infoMenuItemIcon() }
        )
    }
}

@Composable
internal fun searchMenuItemText(theme: ColorThemeConfig) = Text("Поиск", fontSize = 14.sp, color = theme.text)

@Composable
internal fun searchMenuItemIcon(theme: ColorThemeConfig) = WhatsAppSearchIcon(tint = theme.text, modifier = Modifier.size(20.dp))

@Composable
internal fun contactQrMenuItemText(theme: ColorThemeConfig) = Text("QR-код контакта", fontSize = 14.sp, color = theme.text)

@Composable
internal fun contactQrMenuItemIcon(theme: ColorThemeConfig) = WhatsAppLinkIcon(tint = theme.text, modifier = Modifier.size(20.dp))

@Composable
internal fun infoMenuItemText(conversation: ChatConversation, theme: ColorThemeConfig) =
    Text(if (conversation.isGroup) "Информация о группе" else "Информация о контакте", fontSize = 14.sp, color = theme.text)

/** Tinted by the menu item's leading icon colour. */
@Composable
internal fun infoMenuItemIcon() = Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.size(20.dp))
