package im.bridge.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

/** One colored log line in the recent logs list (newest first, by items index). */
@Composable
internal fun LazyItemScope.LogLineItem(
    index: Int,
    recentLogs: List<String>,
    dlgDanger: Color,
    dlgOk: Color,
    themeConfig: ColorThemeConfig,
) {
    // Reversed so index 0 is the newest entry. This copies the whole list once per rendered item.
    val reversedLogs = recentLogs.reversed()

    // Determine the color per line based on content
    val line = reversedLogs[index]

    // The first matching branch wins, so a line containing both ERROR and SUCCESS is shown in the
    // danger color. Matching is case-sensitive.
    val logColor = when {
        line.contains("ERROR") -> dlgDanger
        line.contains("WARN") -> Color(0xFFEAB308)
        line.contains("SUCCESS") || line.contains("CONNECTED") -> dlgOk
        else -> themeConfig.text.copy(alpha = 0.85f)
    }

    Text(
        text = line,
        color = logColor,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace, // Monospace keeps text aligned
        lineHeight = 13.sp
    )
    // Gap after every line, including the last one.
    Spacer(modifier = Modifier.height(4.dp))
}
