/*
 * Renders the exit confirmation's action button. A click first resets the confirmation and
 * contact-info flags, then leaves or deletes the group in the given coroutine scope.
 */
package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun chatRoomExitButton(
    coroutineScope: CoroutineScope,
    deleting: Boolean,
    chatRepository: ChatRepository,
    conversation: ChatConversation,
    onBack: () -> Unit,
    confirmGroupExit: MutableState<Int>,
    showContactInfoScreen: MutableState<Boolean>,
    groupError: MutableState<String>,
) {
    // Remembered so that recomposition reuses one handler until the scope, mode, repository,
    // conversation or back callback changes.
    val onClick = remember(coroutineScope, deleting, chatRepository, conversation, onBack) {
        fun() {
            confirmGroupExit.value = 0
            showContactInfoScreen.value = false
            // The flags change before the repository call runs, not after it finishes.
            coroutineScope.launch {
                chatRoomLeaveOrDelete(deleting, chatRepository, conversation, onBack, groupError)
            }
        }
    }
    TextButton(onClick = onClick) { ChatRoomExitButtonLabel(deleting) }
}
