/*
 * Bold fixed label coloured with themeConfig.text, the same text colour used for conversation
 * names in the list.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import im.bridge.ui.ColorThemeConfig

class BridgeAppShareLabel(
    private val themeConfig: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() =
        Text(
            "Поделиться в Bridge",
            color = themeConfig.text,
            fontWeight = FontWeight.Bold,
        )
}
