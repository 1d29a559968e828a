/*
 * Paints a falling-glyph rain as a GPU brush: a runtime shader finds each pixel's cell, checks
 * whether that cell lies inside its column's current trail, and copies the matching atlas tile.
 * The atlas and glyph count are bound once in init, but cell size, rows, tick and trail settings
 * are set only in update, so update must run before drawing and after any of them changes.
 */
package im.bridge.ui

import android.graphics.BitmapShader
import android.graphics.RuntimeShader
import android.graphics.Shader

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.asAndroidBitmap

/// GpuRain на RuntimeShader (Android 13+). Шейдер читает атлас глифов как
/// image shader (atlas.eval) и для каждой ячейки считает колонку дождя.
internal class AndroidGpuRain(atlas: ImageBitmap) : GpuRain {

    /**
     * The atlas is a grid of cell-sized tiles, with glyph index along x and shade level along y.
     * Each column moves at speed 1 to 3 with its own phase; with rows 20 and maxTrail 10, gapMax
     * is 11 and period is 41. The head (k 0) reads row shades, while a tail cell with trail 5,
     * shades 4 and k 2 reads row floor(0.6 * 3) = 1. Each cell picks a new glyph about every 90
     * ticks.
     */
    private val shader = RuntimeShader(
        """
uniform shader atlas;
uniform float cell;
uniform float rows;
uniform float tick;
uniform float shades;
uniform float minTrail;
uniform float maxTrail;
uniform float glyphCount;

float hash(float2 p) {
    float3 p3 = fract(float3(p.xyx) * 0.1031);
    p3 += dot(p3, p3.yzx + 33.33);
    return fract((p3.x + p3.y) * p3.z);
}

half4 main(float2 fc) {
    float col = floor(fc.x / cell);
    float row = floor(fc.y / cell);
    float speed = 1.0 + floor(hash(float2(col, 17.0)) * 3.0);
    float gapMax = floor(rows * 0.5) + 1.0;
    float period = rows + maxTrail + gapMax;
    float pos = floor(tick / speed) + floor(hash(float2(col, 91.0)) * period);
    float cycle = floor(pos / period);
    float m = pos - cycle * period;
    float gap = floor(hash(float2(col, cycle + 5.0)) * gapMax);
    float trail = minTrail + floor(hash(float2(cycle + 11.0, col + 53.0)) * (maxTrail - minTrail + 1.0));
    float k = (m - gap) - row;
    if (k < 0.0 || k >= trail) {
        return half4(0.0);
    }
    float level = shades;
    if (k > 0.5) {
        level = clamp(floor((1.0 - k / trail) * (shades - 1.0)), 0.0, shades - 1.0);
    }
    float epoch = floor(tick / 90.0 + hash(float2(col * 7.0 + 3.0, row)));
    float g = min(floor(hash(float2(col + epoch * 13.0, row + epoch * 7.0)) * glyphCount), glyphCount - 1.0);
    float2 local = fc - float2(col, row) * cell;
    return atlas.eval(float2(g, level) * cell + local);
}
"""
    )

    override val brush: Brush

    init {
        // CLAMP makes lookups past the atlas edge repeat its border pixels instead of wrapping
        // around.
        shader.setInputShader("atlas", BitmapShader(atlas.asAndroidBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP))
        shader.setFloatUniform("glyphCount", RAIN_GLYPH_COUNT.toFloat())
        brush = ShaderBrush(shader)
    }

    override fun update(cellPx: Float, rows: Float, tick: Float, mode: RainMode) {
        shader.setFloatUniform("cell", cellPx)
        shader.setFloatUniform("rows", rows)
        shader.setFloatUniform("tick", tick)
        shader.setFloatUniform("shades", mode.shades.toFloat())
        shader.setFloatUniform("minTrail", mode.minTrail.toFloat())
        shader.setFloatUniform("maxTrail", mode.maxTrail.toFloat())
    }
}
