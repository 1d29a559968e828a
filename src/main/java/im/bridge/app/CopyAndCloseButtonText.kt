package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Text of the "Copy and close" button. */
@Composable
internal fun RowScope.CopyAndCloseButtonText(
    dlgBtnFg: Color,
) {
    // The color comes from the caller to match the dialog's button foreground.
    Text("📋 Скопировать и закрыть", color = dlgBtnFg)
}
