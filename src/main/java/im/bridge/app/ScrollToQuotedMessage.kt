/*
 * Returns the list from a quote jump by popping saved message ids from the stack that
 * QuoteJumpCallback fills. When no saved id is still in the list, it falls back to the last list
 * item.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.bridge.database.ChatMessage
import kotlin.math.abs
import kotlin.math.max

internal suspend fun scrollToQuotedMessage(
    quoteJumpStack: SnapshotStateList<String>,
    listState: LazyListState,
    messages: State<List<ChatMessage>>,
) {
    // Pop saved positions until one still exists in the message list
    var itemIndex = -1
    while (quoteJumpStack.isNotEmpty()) {
        val targetId = quoteJumpStack.removeLast()
        val idx = messages.value.indexOfFirst { it.id == targetId }
        if (idx >= 0) {
            itemIndex = idx + 1
            break
        }
    }
    // If every popped id was deleted, the last item becomes the target. An empty list gives -1 and
    // ends the call.
    if (itemIndex < 0) {
        quoteJumpStack.clear()
        itemIndex = listState.layoutInfo.totalItemsCount - 1
    }

    if (itemIndex < 0) return

    val firstVisible = listState.firstVisibleItemIndex
    // A far target first gets an instant jump to 8 items before it. For example, target 40 seen
    // from item 5 is 35 away, so the list jumps to 32 and then animates to 40.
    if (abs(itemIndex - firstVisible) > 12) {
        listState.scrollToItem(max(itemIndex - 8, 0))
    }
    listState.animateScrollToItem(itemIndex)
}
