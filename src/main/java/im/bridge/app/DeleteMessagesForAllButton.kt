/*
 * Builds the confirm button of a delete dialog that removes the given messages for everyone, then
 * resets the dialog and selection states it was handed.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository

class DeleteMessagesForAllButton(
    private val msgsToDelete: List<ChatMessage>,
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<ChatMessage>>
) {
    @Composable
    operator fun invoke() {
        // Deletes each selected message by id from this conversation, then closes the dialog and
        // clears the selection.
        TextButton(onClick = remember(msgsToDelete, chatRepository, conversation) { {
                                                    // The ids deleted come from msgsToDelete as passed
                                                    // to the constructor, not from selectedMessages at
                                                    // click time; the lambda is remembered keyed on the
                                                    // list, repository and conversation, so a new list
                                                    // gives a new lambda, while the two MutableState
                                                    // holders are not keys.
                                                    msgsToDelete.forEach { chatRepository.deleteMessage(conversation.id, it.id) }
                                                    showDeleteConfirmDialog.value = false
                                                    selectedMessages.value = emptySet()
                                                } }) {
            Text("Удалить для всех")
        }
    }
}
