/*
 * Draws the Russian cancel label in the theme's text color at 60 percent opacity, inside a row.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.bridge.ui.ColorThemeConfig

@Composable
internal fun RowScope.ChatRoomCancelLabel(theme: ColorThemeConfig) {
    Text("Отмена", color = theme.text.copy(alpha = 0.6f))
}
