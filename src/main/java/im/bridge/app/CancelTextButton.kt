/*
 * Closes the rename-topic dialog by clearing the shared topic-to-rename state; nothing is written
 * to the repository.
 */
package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import im.bridge.database.ChatTopic
import im.bridge.ui.ColorThemeConfig

/**
 * Cancel button of the rename-topic dialog; closes it without saving.
 */
internal class CancelTextButton(
    private val topicToRename: MutableState<ChatTopic?>,
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state object, so recomposition reuses the same lambda; setting null is what
        // closes the dialog.
        val onClick = remember(topicToRename) {
            { topicToRename.value = null }
        }
        TextButton(onClick) {
            // apply makes the label's RowScope extension callable inside the button's row content.
            CancelButtonLabel(theme).apply { Label() }
        }
    }
}
