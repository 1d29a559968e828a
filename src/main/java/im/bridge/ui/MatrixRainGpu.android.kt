/*
 * Picks a hardware renderer for the matrix rain: Vulkan when allowed and available, else an OpenGL
 * ES 3 GLSurfaceView, else it sets hardwareBroken so a Compose canvas draws instead. The two
 * shader strings compute the same picture per pixel. Each column gets a hashed speed, advancing
 * one row every 1 to 3 ticks, plus a hashed phase, and cycles through a period of rows + maxTrail
 * + gapMax. Within that period it lights a trail whose head uses shade row `shades` and whose tail
 * fades toward row 0. Glyphs change every 90 ticks with a per-cell offset and are read from an
 * atlas with glyph index along x and shade along y, one cell square per entry. The GLSL pair draws
 * one full-screen triangle and flips y by viewH so rows count from the top as in AGSL, painting
 * opaque black outside trails where AGSL returns transparent.
 */
package im.bridge.ui

import android.app.ActivityManager
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import im.bridge.BridgeLog

// AGSL-шейдер дождя: атлас глифов передаётся дочерним шейдером
private const val RAIN_AGSL = """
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

// GLSL ES 3.0 фрагментный шейдер: та же логика, атлас — текстура
private const val RAIN_GLSL_FRAGMENT = """#version 300 es
precision highp float;
uniform sampler2D atlas;
uniform vec2 atlasSize;
uniform float cell;
uniform float rows;
uniform float tick;
uniform float shades;
uniform float minTrail;
uniform float maxTrail;
uniform float glyphCount;
uniform float viewH;
out vec4 fragColor;

float hash(vec2 p) {
    vec3 p3 = fract(vec3(p.xyx) * 0.1031);
    p3 += dot(p3, p3.yzx + 33.33);
    return fract((p3.x + p3.y) * p3.z);
}

void main() {
    vec2 fc = vec2(gl_FragCoord.x, viewH - gl_FragCoord.y);
    float col = floor(fc.x / cell);
    float row = floor(fc.y / cell);
    float speed = 1.0 + floor(hash(vec2(col, 17.0)) * 3.0);
    float gapMax = floor(rows * 0.5) + 1.0;
    float period = rows + maxTrail + gapMax;
    float pos = floor(tick / speed) + floor(hash(vec2(col, 91.0)) * period);
    float cycle = floor(pos / period);
    float m = pos - cycle * period;
    float gap = floor(hash(vec2(col, cycle + 5.0)) * gapMax);
    float trail = minTrail + floor(hash(vec2(cycle + 11.0, col + 53.0)) * (maxTrail - minTrail + 1.0));
    float k = (m - gap) - row;
    if (k < 0.0 || k >= trail) {
        fragColor = vec4(0.0, 0.0, 0.0, 1.0);
        return;
    }
    float level = shades;
    if (k > 0.5) {
        level = clamp(floor((1.0 - k / trail) * (shades - 1.0)), 0.0, shades - 1.0);
    }
    float epoch = floor(tick / 90.0 + hash(vec2(col * 7.0 + 3.0, row)));
    float g = min(floor(hash(vec2(col + epoch * 13.0, row + epoch * 7.0)) * glyphCount), glyphCount - 1.0);
    vec2 local = fc - vec2(col, row) * cell;
    vec4 t = texture(atlas, (vec2(g, level) * cell + local) / atlasSize);
    // атлас premultiplied: поверх чёрного = rgb
    fragColor = vec4(t.rgb, 1.0);
}
"""

// полноэкранный треугольник по gl_VertexID, без вершинных буферов
private const val RAIN_GLSL_VERTEX = """#version 300 es
void main() {
    vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
"""

fun createGpuRain(atlas: ImageBitmap): GpuRain? {
    // Below API 33 this returns null without trying to build anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return null
    // ошибка создания шейдера — просто нет GPU-дождя
    return try {
        AndroidGpuRain(atlas)
    } catch (e: Throwable) {
        // Any Throwable, errors included, becomes null, so callers only see "no GPU rain".
        null
    }
}

@Composable
fun HardwareRainSurface(
    modifier: Modifier,
    atlas: ImageBitmap,
    mode: RainMode,
    cellPx: Int,
    active: Boolean,
) {
    // Collected as state, so when Vulkan reports itself broken the next recomposition drops to the
    // GL path.
    val broken by VulkanRain.broken.collectAsState()
    // Vulkan по умолчанию; override "gl" принудительно включает GL-путь
    val useVulkan = remember { rainRendererOverride() != "gl" }
    if (useVulkan && !broken && VulkanRain.available) {
        VulkanRainSurface(modifier, atlas, mode, cellPx, active)
        return
    }
    val context = LocalContext.current
    // без OpenGL ES 3 — фолбэк на Compose canvas
    val openglEs3 = remember {
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 means 3.0; a
        // missing service counts as 0 and falls back.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager
        (manager?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x30000
    }
    if (!openglEs3) {
        // Logging and the flag write run after composition commits, not while composing.
        SideEffect {
            BridgeLog.i("MatrixRain", "Rain renderer: no OpenGL ES 3, Compose canvas fallback")
            MatrixRainSettings.hardwareBroken.value = true
        }
        return
    }
    // Rebuilt only when a different atlas instance arrives, which also swaps the view below.
    val renderer = remember(atlas) { GlRainRenderer(atlas.asAndroidBitmap()) }
    // актуальные режим и размер ячейки — в рендерер
    SideEffect {
        // Pushed on every successful recomposition, so the renderer always holds the latest
        // values.
        renderer.mode = mode
        renderer.cellPx = cellPx
    }
    // новый рендерер — новый GLSurfaceView
    key(renderer) {
        // Kept in state so the factory's assignment recomposes and lets the effect below see the
        // view; key(renderer) resets it for a new renderer.
        val surfaceRef = remember { mutableStateOf<GLSurfaceView?>(null) }
        val view = surfaceRef.value
        // цикл кадров и пауза — по флагу active
        DisposableEffect(view, active) {
            // The effect restarts on each change of view or active; when inactive it only pauses
            // the view.
            if (view == null || !active) {
                view?.onPause()
                onDispose {}
            } else {
                view.onResume()
                // The view renders only when dirty, so this self-reposting runnable is the frame
                // loop; onDispose removes it before any restart.
                val tick = object : Runnable {
                    override fun run() {
                        view.requestRender()
                        // The delay is re-read each frame, so a mode change applies without
                        // restarting; a frameDelayMs of 0 or 5 becomes 16 ms.
                        view.postDelayed(this, renderer.mode.frameDelayMs.coerceAtLeast(16))
                    }
                }
                view.post(tick)
                onDispose { view.removeCallbacks(tick) }
            }
        }
        AndroidView(
            factory = { ctx ->
                GLSurfaceView(ctx).apply {
                    // GLSurfaceView needs the client version and config chooser set before
                    // setRenderer.
                    setEGLContextClientVersion(3)
                    // без буфера глубины/трафарета
                    setEGLConfigChooser(8, 8, 8, 0, 0, 0)
                    // сохраняем EGL-контекст при паузе
                    preserveEGLContextOnPause = true
                    setRenderer(renderer)
                    // Render mode can only be set after setRenderer.
                    renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
                    surfaceRef.value = this
                }
            },
            modifier = modifier,
        )
    }
}

val hardwareRainSupported: Boolean
    get() = true
