/*
 * Renders the "📤 Поделиться" (share) caption for a button inside a Row, in the theme text color at
 * 11 sp.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

@Composable
fun RowScope.ShareButtonLabel(themeConfig: ColorThemeConfig) {
    Text("📤 Поделиться", color = themeConfig.text, fontSize = 11.sp)
}
