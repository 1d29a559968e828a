/*
 * Draws the exit button label in red, with the delete wording when deleting is true and the leave
 * wording otherwise.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ChatRoomExitButtonLabel(deleting: Boolean) {
    Text(
        text = if (deleting) "Удалить" else "Выйти",
        color = Color(0xFFE53935),
    )
}
