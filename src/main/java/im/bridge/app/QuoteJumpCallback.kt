/*
 * Scrolls the message list to a quoted message when its quote is tapped. It first pushes the
 * tapping message's id onto the stack that scrollToQuotedMessage pops to return.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import im.bridge.database.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class QuoteJumpCallback(
    private val quoteJumpStack: SnapshotStateList<String>,
    private val msg: ChatMessage,
    private val coroutineScope: CoroutineScope,
    private val messages: State<List<ChatMessage>>,
    private val listState: LazyListState,
) : (String) -> Unit {
    override fun invoke(replyToId: String) {
        val index = messages.value.indexOfFirst { it.id == replyToId }
        // Unknown ids do nothing and push nothing, so the stack only grows on jumps that happen.
        if (index >= 0) {
            quoteJumpStack.add(msg.id)
            coroutineScope.launch {
                // The +1 offset matches scrollToQuotedMessage: message index 4 scrolls to list
                // item 5.
                listState.animateScrollToItem(index + 1)
            }
        }
    }
}
