/*
 * Draws an animated glyph rain backdrop in Compose, or a plain black spacer when the mode is OFF
 * or the app is backgrounded or suspended. All glyphs are first rendered in every shade into one
 * sprite sheet. Rendering then goes to the hardware surface when it is supported and not flagged
 * broken, otherwise to the GPU brush, otherwise to per-cell sprite copies. A LaunchedEffect bumps
 * a frame counter; the Canvas reads it, so each bump redraws, and the fallback advances RainState
 * once per redraw.
 */
package im.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import im.bridge.platform.AppVisibility
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun MatrixRain(modifier: Modifier = Modifier) {
    val settings by MatrixRainSettings.mode.collectAsState()
    if (settings == RainMode.OFF) {
        Spacer(modifier.background(Color.Black))
        return
    }
    // While backgrounded or suspended, the redraw driver stops.
    val suspended by MatrixRainSettings.suspended.collectAsState()
    val isForeground by AppVisibility.isForeground.collectAsState()
    val active = isForeground && !suspended

    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Cell size in whole pixels, never below 8, so sprite offsets stay integral.
    val cellSize = with(density) { settings.cellSp.sp.toPx().roundToInt() }.coerceAtLeast(8)
    // Glyphs are 2sp smaller than the cell so neighbouring glyphs do not touch.
    val glyphSp = (settings.cellSp - 2f).sp
    // With 4 shades there are 5 sprite rows: 0 to 3 for the trail and 4 for the head.
    val levels = settings.shades + 1 // + 1 for the head glyph row
    // Shade alphas run linearly from 0.24 to 0.80; with 4 shades they are 0.24, about 0.43, about
    // 0.61 and 0.80. With one shade the divisor is forced to 1 and the alpha is 0.24.
    val sprites = remember(measurer, settings, cellSize) {
        // The whole character set pre-rendered once into a sprite sheet:
        // one row per shade, plus the head row; one column per glyph.
        val shadeColors = List(settings.shades) { i ->
            MatrixGreen.copy(alpha = 0.24f + (i.toFloat() / (settings.shades - 1).coerceAtLeast(1)) * 0.56f)
        }
        val width = cellSize * RAIN_GLYPH_COUNT
        val height = levels * cellSize
        val image = ImageBitmap(width, height)
        // Draws into the offscreen bitmap, so the text measurer can be used outside any layout.
        val cds = CanvasDrawScope()
        val imgCanvas = androidx.compose.ui.graphics.Canvas(image)
        cds.draw(
            density,
            LayoutDirection.Ltr,
            imgCanvas,
            Size(width.toFloat(), height.toFloat()),
        ) {
            (shadeColors + Color(0xE6CCFFDA)).forEachIndexed { li, color ->
                val style = TextStyle(fontSize = glyphSp, fontFamily = FontFamily.Monospace, color = color)
                RAIN_GLYPHS.forEachIndexed { g, ch ->
                    drawText(
                        measurer.measure(ch.toString(), style),
                        topLeft = Offset((g * cellSize).toFloat(), (li * cellSize).toFloat()),
                    )
                }
            }
        }
        image
    }

    // Hardware surface path unless it has been flagged broken on this device.
    val hardwareBroken by MatrixRainSettings.hardwareBroken.collectAsState()
    if (hardwareRainSupported && !hardwareBroken) {
        HardwareRainSurface(modifier, sprites, settings, cellSize, active)
        return
    }

    // GPU renderer when available; null falls back to per-cell drawing below.
    val gpu = remember(sprites) { createGpuRain(sprites) }

    // Keyed on settings, so a mode change restarts the columns from scratch.
    val state = remember(settings) { RainState(settings) }
    var liveFrame by remember { mutableLongStateOf(0L) }

    // Redraw driver: bumps the frame counter at the mode's frame delay while active.
    LaunchedEffect(active, settings) {
        // Changing active or settings cancels and relaunches this effect; when inactive it exits
        // at once.
        while (active) {
            delay(settings.frameDelayMs)
            liveFrame++
        }
    }

    // Inactive: plain black background, no drawing.
    if (!active) {
        Spacer(modifier.background(Color.Black))
        return
    }

    val sprite = IntSize(cellSize, cellSize)
    // The simulation steps inside draw, once per frame bump.
    Canvas(modifier.background(Color.Black).graphicsLayer())
    {
        // Read so that each frame bump redraws.
        @Suppress("UNUSED_EXPRESSION") liveFrame
        val cellW = cellSize.toFloat()
        val cols = (size.width / cellW).toInt().coerceAtLeast(1)
        // The extra row covers a partial row at the bottom: a height of 1000 with 48px cells gives
        // 20 + 1 = 21 rows.
        val rows = (size.height / cellW).toInt() + 1

        if (gpu != null) {
            // GPU path: update, then fill with the rain brush.
            gpu.update(cellW, rows.toFloat(), (liveFrame % 1_000_000L).toFloat(), settings)
            drawRect(gpu.brush)
            return@Canvas
        }

        // Fallback: per-cell drawImage from the sprite sheet.
        state.ensure(cols, rows)
        state.step(rows)
        // The head row index, which is the last sprite row.
        val top = levels - 1
        // The trail uses rows 0 to span; a higher row is brighter.
        val span = levels - 2
        for (c in 0 until cols) {
            val head = state.heads[c]
            val trail = state.lengths[c]
            val dx = c * cellSize
            for (k in 0 until trail) {
                // Rows count upward from the head, so the trail sits above it.
                val r = head - k
                // Trail cells above the top or below the last row are skipped.
                if (r < 0 || r >= rows) continue
                val g = state.glyphAt(c, r)
                // The head gets the bright row and the tail fades toward row 0; with 4 shades,
                // trail 8 and k=2, 2 × (1 − 0.25) = 1.5, which truncates to 1.
                val shade = if (k == 0) top else (span * (1f - k / trail.toFloat())).toInt().coerceIn(0, span)
                // Source and destination sizes match, so no filtering is needed and the sprite is
                // copied pixel for pixel.
                drawImage(
                    sprites,
                    srcOffset = IntOffset(g * cellSize, shade * cellSize),
                    srcSize = sprite,
                    dstOffset = IntOffset(dx, r * cellSize),
                    dstSize = sprite,
                    filterQuality = FilterQuality.None,
                )
            }
        }
    }
}

private const val RAIN_GLYPHS =
    "ｱｲｳｴｵｶｷｸｹｺｻｼｽｾﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾗﾘﾙﾛﾜ0123456789Z:.=*+-<>"

/**
 * Sets the sprite sheet width in cells and the range of glyph indices.
 */
val RAIN_GLYPH_COUNT get() = RAIN_GLYPHS.length
