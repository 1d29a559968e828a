/*
 * Animates the list to the last message, at index size minus one (ten messages scroll to index 9);
 * an empty list leaves the position unchanged.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import im.bridge.database.ChatMessage

internal suspend fun scrollToLastMessage(listState: LazyListState, messages: State<List<ChatMessage>>) {
    if (messages.value.isNotEmpty()) {
        val target = messages.value.size - 1
        listState.animateScrollToItem(target)
    }
}
