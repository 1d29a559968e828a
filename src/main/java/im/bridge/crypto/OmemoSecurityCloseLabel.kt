/*
 * Draws a fixed Russian close caption in bold, tinted with the theme's accent color.
 */
package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import im.bridge.ui.ColorThemeConfig

/**
 * Label of the security dialog's close button.
 */
@Composable
internal fun RowScope.OmemoSecurityCloseLabel(theme: ColorThemeConfig) {
    // The RowScope receiver is not used, so the row's arrangement does not change the text.
    Text(
        text = "Закрыть",
        color = theme.accent,
        fontWeight = FontWeight.Bold
    )
}
