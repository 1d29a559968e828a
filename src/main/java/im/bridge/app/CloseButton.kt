/*
 * Sets the shared selectTextMessage state to null when tapped, and that is its only action; the
 * caller decides what closes once the value is null.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig

class CloseButton(
    private val selectTextMessage: MutableState<ChatMessage?>,
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { selectTextMessage.value = null }) { Text("Закрыть", color = theme.text) }
    }
}
