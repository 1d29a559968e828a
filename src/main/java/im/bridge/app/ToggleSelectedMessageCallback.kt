/*
 * Toggles one message in the shared selection set, with haptic feedback, matching by message id
 * rather than by full equality.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatMessage
import im.bridge.platform.performTypingHaptic

internal class ToggleSelectedMessageCallback(
    private val msg: ChatMessage,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
) : () -> Unit {
    override fun invoke() {
        performTypingHaptic()
        val current = selectedMessages.value
        // Matching by id also removes a stored copy of this message whose other fields differ from
        // msg.
        if (current.any { it.id == msg.id }) {
            selectedMessages.value = current.filterNot { it.id == msg.id }.toSet()
        } else {
            selectedMessages.value = current + msg
        }
    }
}
