/*
 * Renders the "Копировать" (copy) caption for a button inside a Row, colored with the theme's
 * accent at 11 sp.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

@Composable
fun RowScope.CopyButtonLabel(themeConfig: ColorThemeConfig) {
    Text("Копировать", color = themeConfig.accent, fontSize = 11.sp)
}
