/*
 * Renders the red-toned "Очистить" (clear) caption for a button inside a Row, using the caller's
 * danger color.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ClearButtonLabel(dlgDanger: Color) {
    Text("Очистить", color = dlgDanger, fontSize = 11.sp)
}
