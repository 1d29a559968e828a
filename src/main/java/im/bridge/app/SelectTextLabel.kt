/*
 * Shows a fixed bold 16sp heading in the theme's text colour; it reads no state besides theme.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import im.bridge.ui.ColorThemeConfig

class SelectTextLabel(
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        Text("Выделите текст", color = theme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
