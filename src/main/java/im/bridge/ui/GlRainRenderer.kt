/*
 * Draws a falling-glyph rain on the GPU through a GLSurfaceView renderer. onSurfaceCreated builds
 * the shader program, looks up its uniforms and uploads the atlas bitmap as a texture.
 * onSurfaceChanged records the viewport height. onDrawFrame snapshots the settings, pushes them
 * with the frame counter as uniforms and draws one triangle, so the fragment shader does all
 * per-pixel work. If the program build fails, program stays 0 and every frame only clears to
 * black.
 */
package im.bridge.ui

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import im.bridge.BridgeLog
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GPU-дождь на OpenGL ES 3: полноэкранный треугольник, каждый пиксель
 * считает фрагментный шейдер.
 *
 * Глифы — из атласа (столбцы = глифы, строки = яркость).
 *
 * Время — счётчик кадров `uTick`, увеличивается в [onDrawFrame].
 */
internal class GlRainRenderer(
    private val atlas: Bitmap,
) : GLSurfaceView.Renderer {

    /**
     * Zero means there is no usable program, and onDrawFrame checks this before it touches any
     * uniform.
     */
    private var program = 0
    private var texture = 0
    /**
     * Uniform locations are fetched again on each onSurfaceCreated because a new context makes old
     * ones invalid. A name the linker dropped gives -1, and GL ignores uniform writes to -1.
     */
    private var uAtlas = 0
    private var uAtlasSize = 0
    private var uCell = 0
    private var uRows = 0
    private var uTick = 0
    private var uShades = 0
    private var uMinTrail = 0
    private var uMaxTrail = 0
    private var uGlyphCount = 0
    private var uViewH = 0

    /** Задаются снаружи, читаются рендер-потоком. */
    @Volatile var cellPx: Int = 20
    /**
     * onDrawFrame reads mode once into a local, so all mode uniforms of one frame come from the
     * same value even if another thread changes it.
     */
    @Volatile var mode: RainMode = RainMode.LOW

    /**
     * Wrapping keeps the counter below 2^24, so it converts to the float uniform exactly.
     */
    private var tick = 0L      // счётчик кадров (uTick), по модулю 1 000 000
    /**
     * This stays zero until onSurfaceChanged runs. Until then rows is 1 and fragment rows are
     * measured from height 0.
     */
    private var viewH = 0

    /**
     * GLSurfaceView calls this on the render thread for every new EGL context, so the program and
     * texture are built from scratch here and nothing from an earlier context is reused.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        program = buildProgram()
        if (program == 0) {
            // Сбой компиляции/линковки: поднимаем флаг hardwareBroken,
            // onDrawFrame при program == 0 рисует чёрный кадр.
            MatrixRainSettings.hardwareBroken.value = true
            return
        }
        uAtlas = GLES30.glGetUniformLocation(program, "atlas")
        uAtlasSize = GLES30.glGetUniformLocation(program, "atlasSize")
        uCell = GLES30.glGetUniformLocation(program, "cell")
        uRows = GLES30.glGetUniformLocation(program, "rows")
        uTick = GLES30.glGetUniformLocation(program, "tick")
        uShades = GLES30.glGetUniformLocation(program, "shades")
        uMinTrail = GLES30.glGetUniformLocation(program, "minTrail")
        uMaxTrail = GLES30.glGetUniformLocation(program, "maxTrail")
        uGlyphCount = GLES30.glGetUniformLocation(program, "glyphCount")
        uViewH = GLES30.glGetUniformLocation(program, "viewH")

        // The texture id is kept so onDrawFrame can bind it again each frame.
        val tex = IntArray(1)
        GLES30.glGenTextures(1, tex, 0)
        texture = tex[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        // Nearest filtering copies atlas texels one to one, because the shader samples at
        // whole-cell offsets. No mipmaps are uploaded, so a mipmapping min filter would leave the
        // texture incomplete.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, atlas, 0)

        // logged belongs to the instance, so the line is logged once per renderer even when the
        // surface is created again.
        if (!logged) {
            logged = true
            BridgeLog.i(
                "MatrixRain",
                "Rain renderer: GLSurfaceView + OpenGL ES 3 (atlas " +
                    "${atlas.width}x${atlas.height})",
            )
        }
    }
    private var logged = false

    /**
     * viewH is kept because the shader flips gl_FragCoord.y against it to count rows from the top.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        viewH = height
    }

    override fun onDrawFrame(gl: GL10?) {
        // Шейдер не скомпилировался/не слинковался: рисуем чистый
        // чёрный кадр вместо отрисовки без программы.
        if (program == 0) {
            GLES30.glClearColor(0f, 0f, 0f, 1f)
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            return
        }
        val m = mode
        // Clamping to 1 protects the integer division below and the shader's divisions by cell
        // from zero or negative values.
        val cell = cellPx.coerceAtLeast(1)
        GLES30.glUseProgram(program)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture)
        GLES30.glUniform1i(uAtlas, 0)
        GLES30.glUniform2f(uAtlasSize, atlas.width.toFloat(), atlas.height.toFloat())
        GLES30.glUniform1f(uCell, cell.toFloat())
        // One extra row covers a partial bottom row: viewH 1000 and cell 20 give 1000 / 20 + 1 =
        // 51.
        GLES30.glUniform1f(uRows, (viewH / cell + 1).toFloat())
        GLES30.glUniform1f(uTick, tick.toFloat())
        GLES30.glUniform1f(uShades, m.shades.toFloat())
        GLES30.glUniform1f(uMinTrail, m.minTrail.toFloat())
        GLES30.glUniform1f(uMaxTrail, m.maxTrail.toFloat())
        GLES30.glUniform1f(uGlyphCount, RAIN_GLYPH_COUNT.toFloat())
        GLES30.glUniform1f(uViewH, viewH.toFloat())
        // No vertex arrays are bound, because the vertex shader builds positions from gl_VertexID
        // alone.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3) // fullscreen tri
        // The counter advances after drawing, so the first frame renders with tick 0.
        tick = (tick + 1) % 1000000L
    }

    /**
     * Vertex ids 0, 1 and 2 map to clip positions (-1,-1), (3,-1) and (-1,3), a triangle that
     * covers the whole viewport with no vertex buffer.
     */
    private fun buildProgram(): Int {
        // Полноэкранный треугольник по gl_VertexID — без VBO.
        val vs = """#version 300 es
void main() {
    vec2 p = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
}
"""
        // Детерминированный 2D-хеш задаёт скорость, сдвиг, паузу, длину
        // хвоста и глиф для каждой колонки.
        val fs = """#version 300 es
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
        val vsh = compile(GLES30.GL_VERTEX_SHADER, vs)
        // Each column cycles through period = rows + maxTrail + gapMax positions and moves one
        // position every speed frames, where speed is 1 to 3. k is how far a cell sits behind the
        // column's head, and only 0 <= k < trail is lit. At k 0 the shader uses atlas row shades;
        // other cells fade, for example shades 4, trail 8 and k 2 give floor(0.75 * 3) = 2. The
        // glyph changes every 90 frames, offset per cell. Atlas cells must have the same pixel
        // size as cellPx.
        val fsh = compile(GLES30.GL_FRAGMENT_SHADER, fs)
        // Любой сбой компиляции → 0 (onSurfaceCreated поднимает
        // hardwareBroken).
        if (vsh == 0 || fsh == 0) {
            // The shader that did compile is deleted too (deleting 0 is ignored).
            GLES30.glDeleteShader(vsh)
            GLES30.glDeleteShader(fsh)
            return 0
        }
        val prog = GLES30.glCreateProgram()
        GLES30.glAttachShader(prog, vsh)
        GLES30.glAttachShader(prog, fsh)
        GLES30.glLinkProgram(prog)
        // Flagged for deletion: they go with the program, whether it linked or not.
        GLES30.glDeleteShader(vsh)
        GLES30.glDeleteShader(fsh)
        // Link status is read after the shaders are released. A failed program is deleted so its
        // id does not leak, and 0 goes back to onSurfaceCreated.
        val status = IntArray(1)
        GLES30.glGetProgramiv(prog, GLES30.GL_LINK_STATUS, status, 0)
        if (status[0] == 0) {
            BridgeLog.w("MatrixRain",
                "GL rain link failed: ${GLES30.glGetProgramInfoLog(prog)}")
            GLES30.glDeleteProgram(prog)
            return 0
        }
        return prog
    }

    /** 0 при ошибке компиляции (лог + shader удалён, не текёт id). */
    private fun compile(type: Int, src: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, src)
        GLES30.glCompileShader(s)
        val ok = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        // The info log is read before glDeleteShader because it belongs to the shader object being
        // deleted.
        if (ok[0] == 0) {
            BridgeLog.w("MatrixRain",
                "GL rain shader compile failed: ${GLES30.glGetShaderInfoLog(s)}")
            GLES30.glDeleteShader(s)
            return 0
        }
        return s
    }
}
