/*
 * Draws the status dialog's header row, with a bold title on the left and a text button on the
 * right that shows or hides the logs. Clicking the button flips the shared showLogsInStatusDialog
 * flag, and the button's caption reads that same flag, so it switches between a hide caption and a
 * count of recent logs. The caller owns both states: this row writes only the Boolean and only
 * reads the list.
 */
package im.bridge.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

@Composable
fun LogsButtonRow(
    themeConfig: ColorThemeConfig,
    showLogsInStatusDialog: MutableState<Boolean>,
    recentLogsList: State<List<String>>
) {
    // SpaceBetween pushes the title and the toggle to opposite edges of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Состояние сети Bridge", color = themeConfig.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        TextButton(
            onClick = { showLogsInStatusDialog.value = !showLogsInStatusDialog.value },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
        ) {
            // The count reads recentLogsList.value, so the label recomposes whenever the list
            // changes. An empty list shows 0.
            Text(
                if (showLogsInStatusDialog.value) "Скрыть логи" else "📋 Логи (${recentLogsList.value.size})",
                color = themeConfig.accent, fontSize = 12.sp
            )
        }
    }
}
