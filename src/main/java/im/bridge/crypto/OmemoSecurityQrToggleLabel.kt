package im.bridge.crypto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.onButton

/**
 * The label names the action a tap would take: hide while showOwnQrCode is true, show otherwise.
 * It recomposes when the flag changes.
 */
internal class OmemoSecurityQrToggleLabel(
    private val theme: ColorThemeConfig,
    private val showOwnQrCode: MutableState<Boolean>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = if (showOwnQrCode.value) "Скрыть QR" else "Показать QR",
            color = theme.onButton(),
            fontSize = 12.sp
        )
    }
}
