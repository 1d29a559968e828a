/*
 * Writes the conversation's draft to the repository when the effect is disposed, using the state
 * values current at that moment.
 */
package im.bridge.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository

/**
 * Persists the current draft on dispose, unless a message is being edited.
 */
class DraftSaveDisposable(
    private val editingNow: State<*>,
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val draftNow: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Any non-null editing value skips the save, so the text of a message under edit is not
        // stored as the draft.
        if (editingNow.value == null) {
            chatRepository.setDraft(conversation.id, draftNow.value)
        }
    }
}
