/*
 * Saves the scroll anchor once, when the effect leaves composition. It uses the same
 * chatRoomSaveScrollAnchor call and arguments as ScrollAnchorCollector, so both paths share one
 * save routine.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository

/**
 * Saves the scroll anchor when the effect leaves the composition.
 */
class ScrollAnchorDisposable(
    private val listState: LazyListState,
    private val chatRepository: ChatRepository,
    private val scrollAnchorKey: String,
    private val displayedNow: State<List<ChatMessage>>,
    private val positioned: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Takes no input of its own; every value the save uses comes from the constructor.
     */
    override fun dispose() {
        chatRoomSaveScrollAnchor(listState, chatRepository, scrollAnchorKey, displayedNow, positioned)
    }
}
