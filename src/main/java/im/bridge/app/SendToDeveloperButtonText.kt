/*
 * Draws the send-to-developer button label in the caller's foreground color at 11 sp semibold, and
 * its RowScope receiver means it is called inside a row's content.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Text of the "Send to developer" button. */
@Composable
internal fun RowScope.SendToDeveloperButtonText(
    dlgBtnFg: Color,
) {
    Text(
        text = "🛠 Отправить разработчику",
        color = dlgBtnFg,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}
