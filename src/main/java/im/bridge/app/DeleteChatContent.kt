/*
 * Renders a red delete button for one conversation. On click, a real group is left through a
 * coroutine, while any other conversation is deleted directly. Separately, a non-group target
 * whose normalised JID contains "@" is removed from the XMPP contacts. Finally, chatToDelete is
 * cleared.
 */
package im.bridge.app

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.xmpp.XmppClient
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.bridgeButtonColors
import im.bridge.ui.onButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DeleteChatContent(
    target: ChatConversation,
    chatRepository: ChatRepository,
    coroutineScope: CoroutineScope,
    xmppClient: XmppClient,
    themeConfig: ColorThemeConfig,
    chatToDelete: MutableState<ChatConversation?>
) {
    // The click handler is rebuilt only when one of these four keys changes. chatToDelete is
    // captured but is not a key.
    val onDelete = remember(target, chatRepository, coroutineScope, xmppClient) {
        {
            val jid = target.contactJid.trim().lowercase()
            // A conversation flagged isGroup that isRealGroup rejects takes the delete branch, but
            // the check at 37 still skips contact removal for it.
            if (chatRepository.isRealGroup(target)) {
            coroutineScope.launch { chatRepository.leaveGroup(target.id) }
        } else {
            chatRepository.deleteConversation(target.id)
        }
            // Contact removal is launched for both branches, independent of the leave or delete
            // work.
            coroutineScope.launch {
                if (jid.contains("@") && !target.isGroup) xmppClient.removeContact(jid)
            }
            // Cleared synchronously, so this runs before either launched coroutine has necessarily
            // finished.
            chatToDelete.value = null
        }
    }

    Button(
        onClick = onDelete,
        colors = bridgeButtonColors(themeConfig, Color(0xFFEF4444))
    ) {
        Text("Удалить", color = themeConfig.onButton())
    }
}
