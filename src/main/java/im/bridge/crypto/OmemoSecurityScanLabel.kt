package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.onButton

/**
 * Stateless row-scoped label. The row scope is not used, so the same text renders whatever the row's
 * arrangement.
 */
@Composable
internal fun RowScope.OmemoSecurityScanLabel(theme: ColorThemeConfig) {
    Text(
        text = "📷 Сканировать QR-код собеседника",
        color = theme.onButton(),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
