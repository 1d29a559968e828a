/*
 * Renders a message's quick-reply options and shows which one, if any, was chosen. The caller
 * passes the recorded answer, and once it is non-null every option stops responding to taps. An
 * option counts as selected when the answer equals either its value or its label; that option gets
 * a check mark and the others fade. Tapping an open option plays a typing haptic and hands the
 * option to onClick, so recording the answer and recomposing with it set is left to the caller.
 */
package im.bridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.QuickReply
import im.bridge.platform.performTypingHaptic

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun QuickReplyRow(
    replies: List<QuickReply>,
    answered: String?,
    onClick: (QuickReply) -> Unit,
    modifier: Modifier = Modifier,
) {
    val theme = LocalBridgeTheme.current
    val matrix = theme.isMatrixMode()
    val hasAnswer = answered != null

    // Short, few options -> compact chips; otherwise full-width stacked rows.
    val compact = replies.size <= 4 && replies.all { it.label.length <= 28 }

    // For example, three options whose labels are at most 28 characters become chips, while five
    // options, or one 29-character label, switch to the numbered column.
    if (compact) {
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            replies.forEach { r ->
                val selected = hasAnswer && (answered == r.value || answered == r.label)
                // Before any answer, "primary" options are pre-filled to stand out; after an
                // answer only the selected chip stays filled, so primary styling disappears.
                val filled = selected || (!hasAnswer && r.style == "primary")
                val dangerish = r.style == "danger"
                // Only the "danger" style overrides the theme accent, with its own colour in
                // matrix mode; every other style, including unrecognised ones, uses theme.accent.
                val base = if (dangerish) { if (matrix) MatrixAlert else Color(0xFFD9534F) } else theme.accent
                val shape = RoundedCornerShape(10.dp)
                // Unchosen chips drop their border to 0.3 alpha after an answer, and clickable is
                // disabled once answered so the choice cannot be changed from here.
                Box(
                    modifier = Modifier
                        .clip(shape)
                        .background(if (filled) base.copy(alpha = 1f) else Color.Transparent)
                        .border(1.dp, base.copy(alpha = if (hasAnswer && !selected) 0.3f else 1f), shape)
                        .clickable(enabled = !hasAnswer) { performTypingHaptic(); onClick(r) }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                ) {
                    // Text on a filled chip is black in matrix mode and white otherwise; unfilled
                    // chips use the base colour, dimmed to 0.45 if another option was chosen.
                    Text(
                        text = (if (selected) "✓ " else "") + r.label,
                        color = if (filled) (if (matrix) Color.Black else Color.White)
                                else (if (hasAnswer && !selected) base.copy(alpha = 0.45f) else base),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    } else {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The index gives a 1-based number, so the third option shows "3" until answered, when
            // the selected row shows a check instead.
            replies.forEachIndexed { i, r ->
                val selected = hasAnswer && (answered == r.value || answered == r.label)
                val dangerish = r.style == "danger"
                val base = if (dangerish) { if (matrix) MatrixAlert else Color(0xFFD9534F) } else theme.accent
                val shape = RoundedCornerShape(10.dp)
                // The border has three levels: 0.6 alpha while open, full for the selected row,
                // 0.25 for the rest after an answer; the selected row gets only a 0.18 tint.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(shape)
                        .background(if (selected) base.copy(alpha = 0.18f) else Color.Transparent)
                        .border(1.dp, base.copy(alpha = if (hasAnswer && !selected) 0.25f else if (selected) 1f else 0.6f), shape)
                        .clickable(enabled = !hasAnswer) { performTypingHaptic(); onClick(r) }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (selected) "✓" else "${i + 1}",
                        color = if (hasAnswer && !selected) base.copy(alpha = 0.4f) else base,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                    // The label uses the theme text colour rather than the accent, dimmed to 0.45
                    // alpha for options that were not chosen.
                    Text(
                        text = r.label,
                        color = if (hasAnswer && !selected) theme.text.copy(alpha = 0.45f) else theme.text,
                        fontSize = 14.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
