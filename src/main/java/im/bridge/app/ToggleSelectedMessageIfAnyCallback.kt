/*
 * Toggles one message in the selection by id, but only while some message is already selected.
 * With an empty selection it does nothing, not even the haptic.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatMessage
import im.bridge.platform.performTypingHaptic

internal class ToggleSelectedMessageIfAnyCallback(
    private val msg: ChatMessage,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
) : () -> Unit {
    override fun invoke() {
        val current = selectedMessages.value
        // This callback never adds the first message to an empty selection.
        if (current.isNotEmpty()) {
            performTypingHaptic()
            if (current.any { it.id == msg.id }) {
                selectedMessages.value = current.filterNot { it.id == msg.id }.toSet()
            } else {
                selectedMessages.value = current + msg
            }
        }
    }
}
