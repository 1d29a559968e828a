/*
 * Draws the OK label in the theme's accent color, inside a row.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.bridge.ui.ColorThemeConfig

@Composable
internal fun RowScope.ChatRoomOkLabel(theme: ColorThemeConfig) {
    Text("OK", color = theme.accent)
}
