/*
 * A text button that cancels a pending message deletion: clicking hides the confirmation dialog
 * through showDeleteConfirmDialog and empties the selectedMessages set, while
 * DeleteMessagesCancelLabel draws the label in the given theme.
 */
package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

class DeleteMessagesCancelButton(
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
    private val theme: ColorThemeConfig
) {
    @Composable
    operator fun invoke() {
        // A remember call with no keys keeps one click lambda across recompositions, so TextButton
        // gets the same onClick instance each time.
        TextButton(onClick = remember { {
                                                    showDeleteConfirmDialog.value = false
                                                    selectedMessages.value = emptySet()
                                                } }) {
            with(DeleteMessagesCancelLabel(theme)) { Content() }
        }
    }
}
