/*
 * Shows the placeholder label of the input field, in the theme text color at half opacity, with
 * different wording while a message is being edited.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

@Composable internal fun EditingTitleText(theme: ColorThemeConfig, editingMessage: MutableState<ChatMessage?>) {
    Text(
        text = if (editingMessage.value != null) "Измените сообщение" else "Сообщение",
        color = theme.text.copy(alpha = 0.5f), fontSize = 15.sp
    )
}
