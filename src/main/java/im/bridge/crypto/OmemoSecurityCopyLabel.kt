package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

/**
 * Row-scoped label whose text follows copiedToast; the caller passes the flag's current value, so
 * the label recomposes whenever the flag changes.
 */
@Composable
internal fun RowScope.OmemoSecurityCopyLabel(theme: ColorThemeConfig, copiedToast: Boolean) {
    Text(
        text = if (copiedToast) "Скопировано!" else "Копировать",
        color = theme.text,
        fontSize = 12.sp
    )
}
