package im.bridge.ui

import android.os.Build
import android.view.Surface
import im.bridge.BridgeLog
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Фасад нативного Vulkan-рендера цифрового дождя (libbridgevkrain.so).
 * Если Vulkan не заработал, вызывающий код сам переключается на OpenGL.
 */
object VulkanRain {
    /** Нативная библиотека загружена (API 29+). Загрузка откладывается
     *  до первого обращения. */
    val available: Boolean by lazy {
        // Below API 29 the library is never loaded. Because the value is lazy, a load failure is
        // logged once and false is kept.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && runCatching {
            System.loadLibrary("bridgevkrain")
            true
        }.getOrElse { t ->
            BridgeLog.w("MatrixRain", "libbridgevkrain not loaded", t)
            false
        }
    }

    /** Выставляется, если инициализация или кадр Vulkan не удались —
     *  тогда используется OpenGL. */
    val broken = MutableStateFlow(false)

    /**
     * JvmStatic makes these static methods of VulkanRain, which the JNI symbols must match.
     */
    @JvmStatic
    external fun nativeCreate(surface: Surface, atlas: ByteBuffer, width: Int, height: Int): Long

    @JvmStatic
    external fun nativeDestroy(handle: Long)

    @JvmStatic
    external fun nativeDraw(
        handle: Long, cell: Float, rows: Float, tick: Float,
        shades: Float, minTrail: Float, maxTrail: Float, glyphCount: Float,
    ): Boolean

    @JvmStatic
    external fun nativeResize(handle: Long): Boolean
}
