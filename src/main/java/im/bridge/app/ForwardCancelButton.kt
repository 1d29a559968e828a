/*
 * Renders the forward dialog's cancel button. Its click abandons the forward by closing the
 * dialog, emptying the message selection and dropping any pending image source, all through state
 * holders shared with the caller.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

internal class ForwardCancelButton(
    private val showForwardDialog: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
    private val forwardingImageSource: MutableState<String?>,
    private val theme: ColorThemeConfig
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { 
            showForwardDialog.value = false
            selectedMessages.value = emptySet()
            forwardingImageSource.value = null
        }) { 
            Text("Отмена", color = theme.accent) 
        }
    }
}
