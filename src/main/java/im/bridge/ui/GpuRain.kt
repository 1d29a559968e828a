package im.bridge.ui

import androidx.compose.ui.graphics.Brush

/**
 * GPU-дождь: кисть и обновление параметров кадра.
 */
interface GpuRain {
    val brush: Brush
    /**
     * Same quantities as the GL renderer's cell, rows and tick uniforms.
     */
    fun update(cellPx: Float, rows: Float, tick: Float, mode: RainMode)
}
