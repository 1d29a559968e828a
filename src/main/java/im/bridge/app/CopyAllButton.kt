/*
 * Copies the whole body of one message to the clipboard, then clears the shared selected-message
 * state to end the selection.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

class CopyAllButton(
    private val clipboardManager: ClipboardManager,
    private val msg: ChatMessage,
    private val selectTextMessage: MutableState<ChatMessage?>,
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                clipboardManager.setText(AnnotatedString(msg.body))
                selectTextMessage.value = null
            },
        ) { Text("Копировать всё", color = theme.accent) }
    }
}
