package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

/**
 * Row-scoped label whose text follows copiedToast; reading its value during composition makes the
 * label recompose whenever the flag changes.
 */
internal class OmemoSecurityCopyLabel(
    private val theme: ColorThemeConfig,
    private val copiedToast: MutableState<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = if (copiedToast.value) "Скопировано!" else "Копировать",
            color = theme.text,
            fontSize = 12.sp
        )
    }
}
