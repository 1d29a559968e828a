/*
 * Turns each emission of a Boolean flow into a scroll-anchor save. The list state, repository,
 * key, displayed messages and positioned flag pass unchanged to chatRoomSaveScrollAnchor.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves the scroll anchor whenever the upstream flow emits.
 */
internal class ScrollAnchorCollector(
    private val listState: LazyListState,
    private val chatRepository: ChatRepository,
    private val scrollAnchorKey: String,
    private val displayedNow: State<List<ChatMessage>>,
    private val positioned: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * The emitted value is ignored: true and false alike trigger the same save.
     */
    override suspend fun emit(value: Boolean) {
        chatRoomSaveScrollAnchor(listState, chatRepository, scrollAnchorKey, displayedNow, positioned)
    }
}
