/*
 * Renders a two-state caption chosen by showOwnQrCode, tinted with the theme's onButton color at
 * 12 sp.
 */
package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.onButton

@Composable
internal fun RowScope.OmemoSecurityQrToggleLabel(theme: ColorThemeConfig, showOwnQrCode: Boolean) {
    // True yields the hide caption, false the show caption.
    Text(
        text = if (showOwnQrCode) "Скрыть QR" else "Показать QR",
        color = theme.onButton(),
        fontSize = 12.sp
    )
}
