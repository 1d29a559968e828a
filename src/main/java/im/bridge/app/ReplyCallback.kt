/*
 * Marks a message as the reply target and clears any message being edited.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatMessage

internal class ReplyCallback(
    private val replyingTo: MutableState<ChatMessage?>,
    private val editingMessage: MutableState<ChatMessage?>,
) : (ChatMessage) -> Unit {
    override fun invoke(targetMsg: ChatMessage) {
        replyingTo.value = targetMsg
        // Reply and edit are never left set together.
        editingMessage.value = null
    }
}
