/*
 * Draws the cancel label in the theme's accent color, as RowScope content placed inside a button's
 * row.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import im.bridge.ui.ColorThemeConfig

class DeleteMessagesCancelLabel(
    private val theme: ColorThemeConfig
) {
    @Composable
    fun RowScope.Content() {
        Text("Отмена", color = theme.accent)
    }
}
