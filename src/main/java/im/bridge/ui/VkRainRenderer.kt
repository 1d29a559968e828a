/*
 * Draws the digital rain on a SurfaceView surface from a daemon thread that drives the native
 * Vulkan renderer through VulkanRain. The surface callbacks and setActive write volatile fields
 * and call sync, which starts the thread only while the renderer is active and a surface exists,
 * and stops it otherwise. The loop copies the glyph atlas into a direct buffer and creates a
 * native handle. Each tick it passes the cell size, row count, tick counter and mode parameters to
 * nativeDraw, then sleeps for the mode's frame delay. A failed create or frame sets
 * VulkanRain.broken and ends the loop, and the handle is destroyed in finally.
 */
package im.bridge.ui

import android.graphics.Bitmap
import android.os.Build
import android.view.Surface
import android.view.SurfaceHolder
import im.bridge.BridgeLog
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Рендер цифрового дождя через Vulkan в отдельном потоке на поверхности SurfaceView.
 * Kotlin только тикает время и шлёт размеры клетки/окна.
 */
internal class VkRainRenderer(private val atlas: Bitmap) : SurfaceHolder.Callback {
    /**
     * The surface callbacks write these and the render thread reads them, so they are volatile
     * rather than locked.
     */
    @Volatile private var surface: Surface? = null
    @Volatile private var active = false
    @Volatile private var height = 0
    /**
     * When a loop is already running, a size change sets this instead of restarting the thread;
     * the loop clears it and calls nativeResize before drawing its next frame.
     */
    @Volatile private var resized = false
    /**
     * Null means no loop is running; only sync, start and stop change it, never the render thread
     * itself.
     */
    private var thread: Thread? = null
    /** Последняя переданная системе частота кадров. */
    private var hintedFps = 0f

    /** Подсказывает системе частоту кадров по задержке между кадрами (API 30+). */
    private fun hintFrameRate(s: Surface, delayMs: Long) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || delayMs <= 0) return
        // This is float division, so a 40 ms delay gives 25.0 fps and 16 ms gives 62.5; an
        // unchanged value skips the repeated system call.
        val fps = 1000f / delayMs
        if (fps == hintedFps) return
        hintedFps = fps
        runCatching { s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE) }
    }

    @Volatile var mode: RainMode = RainMode.LOW
    @Volatile var cellPx = 20

    fun setActive(value: Boolean) { active = value; sync() }

    override fun surfaceCreated(holder: SurfaceHolder) {}
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        surface = holder.surface
        height = h
        // A running loop keeps its native handle and only rebuilds for the new size; with no
        // thread, the new surface may let sync start one.
        if (thread != null) resized = true else sync()
    }
    override fun surfaceDestroyed(holder: SurfaceHolder) { surface = null; stop() }

    fun release() { active = false; stop() }

    private fun sync() {
        if (active && surface != null) { if (thread == null) start() } else stop()
    }

    private fun start() {
        // A new loop, as on a recreated surface, gives its surface the frame-rate hint again.
        hintedFps = 0f
        thread = Thread(::loop, "MatrixRain-VK").apply { isDaemon = true; start() }
    }

    private fun stop() {
        // The field is cleared before joining so a later sync can start a fresh loop; join waits
        // up to 1.5 s for the loop to exit and destroy its handle.
        val t = thread ?: return
        thread = null
        t.interrupt()
        try { t.join(1500) } catch (_: InterruptedException) {}
    }

    private fun loop() {
        // The surface is captured once; later size changes reach this handle only through the
        // resized flag.
        val surf = surface ?: return
        val buf = ByteBuffer.allocateDirect(atlas.width * atlas.height * 4)
            .order(ByteOrder.nativeOrder()).also { atlas.copyPixelsToBuffer(it) }
        val handle = VulkanRain.nativeCreate(surf, buf, atlas.width, atlas.height)
        if (handle == 0L) {
            BridgeLog.w("MatrixRain", "Vulkan rain init failed, switching to OpenGL")
            VulkanRain.broken.value = true
            return
        }
        BridgeLog.i("MatrixRain", "Rain renderer: SurfaceView + Vulkan (atlas ${atlas.width}x${atlas.height})")
        try {
            var t = 0L
            while (!Thread.currentThread().isInterrupted) {
                if (resized) { resized = false; VulkanRain.nativeResize(handle) }
                val m = mode
                // The cell is clamped to at least 1 so the row division cannot divide by zero;
                // with height 1000 and cell 20, rows = 1000 / 20 + 1 = 51, and the extra row
                // covers a partly visible bottom row.
                val cell = cellPx.coerceAtLeast(1)
                // Подсказка частоты кадров под текущий режим.
                surface?.let { hintFrameRate(it, m.frameDelayMs) }
                val ok = VulkanRain.nativeDraw(
                    handle, cell.toFloat(), (height / cell + 1).toFloat(), t.toFloat(),
                    m.shades.toFloat(), m.minTrail.toFloat(), m.maxTrail.toFloat(), RAIN_GLYPH_COUNT.toFloat(),
                )
                if (!ok) {
                    BridgeLog.w("MatrixRain", "Vulkan rain frame failed, switching to OpenGL")
                    VulkanRain.broken.value = true
                    break
                }
                // The tick wraps at one million so it stays well below 2^24, where a float stops
                // representing every integer exactly.
                t = (t + 1) % 1_000_000
                // The sleep is at least 16 ms whatever the mode asks, and an interrupt during the
                // sleep from stop ends the loop.
                try { Thread.sleep(m.frameDelayMs.coerceAtLeast(16)) } catch (_: InterruptedException) { break }
            }
        } finally {
            VulkanRain.nativeDestroy(handle)
        }
    }
}
