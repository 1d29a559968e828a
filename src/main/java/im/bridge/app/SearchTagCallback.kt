/*
 * Opens chat search filled with the tapped tag and restarts at the first match.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

internal class SearchTagCallback(
    private val isChatSearchOpen: MutableState<Boolean>,
    private val chatSearchQuery: MutableState<String>,
    private val currentSearchMatchIndex: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(tag: String) {
        isChatSearchOpen.value = true
        chatSearchQuery.value = tag
        // The match index restarts at 0 for every tag, even when the query is unchanged.
        currentSearchMatchIndex.value = 0
    }
}
