/*
 * Draws a message delivery-status glyph from Canvas strokes whose sizes and positions are all
 * fractions of the canvas height h, so every shape scales with iconSize. SENT, DELIVERED and READ
 * share the private drawTick helper, which DELIVERED and READ call twice with a horizontal shift,
 * while SENDING and FAILED are drawn inline.
 */
package im.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.bridge.database.MessageDeliveryStatus

/**
 * Минималистичные иконки статуса сообщения: не
 * эмодзи, а чистые Canvas-штрихи единым стилем с наследуемым цветом.
 *  • SENDING   — линейные часики
 *  • SENT      — одна галочка
 *  • DELIVERED — две галочки
 *  • READ      — две галочки цветом readColor
 *  • FAILED    — красный кружок с «!»
 */
@Composable
fun MessageStatusIcon(
    status: MessageDeliveryStatus,
    color: Color,
    readColor: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 11.dp,
) {
    val wide = status == MessageDeliveryStatus.DELIVERED || status == MessageDeliveryStatus.READ
    // The second tick starts 0.45h to the right and ends at 0.45h + 0.92h = 1.37h, so the width is
    // raised to 1.45 times the height to fit it.
    Canvas(modifier = modifier.size(if (wide) iconSize * 1.45f else iconSize, iconSize)) {
        val h = size.height
        // The stroke is 15% of the height, so the default 11.dp gives a stroke of about 1.65.dp.
        val stroke = Stroke(width = h * 0.15f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (status) {
            MessageDeliveryStatus.SENDING -> {
                // The clock face is centred in the left h-by-h square, with one hand pointing up
                // 0.22h and the other pointing right and slightly down.
                val c = Offset(h / 2f, h / 2f)
                drawCircle(color, radius = h * 0.42f, center = c, style = stroke)
                drawLine(color, c, Offset(c.x, c.y - h * 0.22f), strokeWidth = h * 0.13f, cap = StrokeCap.Round)
                drawLine(color, c, Offset(c.x + h * 0.17f, c.y + h * 0.08f), strokeWidth = h * 0.13f, cap = StrokeCap.Round)
            }
            MessageDeliveryStatus.SENT -> {
                drawTick(h, 0f, stroke, color)
            }
            MessageDeliveryStatus.DELIVERED -> {
                drawTick(h, 0f, stroke, color)
                drawTick(h, h * 0.45f, stroke, color)
            }
            MessageDeliveryStatus.READ -> {
                drawTick(h, 0f, stroke, readColor)
                drawTick(h, h * 0.45f, stroke, readColor)
            }
            MessageDeliveryStatus.FAILED -> {
                // FAILED ignores both color parameters and uses a fixed red disc with a white
                // exclamation mark.
                val red = Color(0xFFD9534F)
                val c = Offset(h / 2f, h / 2f)
                drawCircle(red, radius = h * 0.46f, center = c)
                drawLine(Color.White, Offset(c.x, c.y - h * 0.22f), Offset(c.x, c.y + h * 0.05f), strokeWidth = h * 0.14f, cap = StrokeCap.Round)
                drawCircle(Color.White, radius = h * 0.07f, center = Offset(c.x, c.y + h * 0.24f))
            }
        }
    }
}

private fun DrawScope.drawTick(h: Float, dx: Float, stroke: Stroke, color: Color) {
    // V-образная галочка в квадрате [0..h] со смещением dx
    val p = Path().apply {
        // The short leg runs down-right to the bottom point and the long leg rises to the upper
        // right, and the Stroke style leaves this open path unfilled.
        moveTo(dx + h * 0.10f, h * 0.55f)
        lineTo(dx + h * 0.38f, h * 0.84f)
        lineTo(dx + h * 0.92f, h * 0.14f)
    }
    drawPath(p, color = color, style = stroke)
}
