/*
 * Renders the caption for sending content as a .txt file, using the caller's button foreground
 * color.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.FileButtonLabel(dlgBtnFg: Color) {
    // The semibold weight sets this caption apart from the other 11 sp button labels.
    Text("📄 Файлом (.txt)", color = dlgBtnFg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}
