/*
 * Holds the rain mode as a flow, loaded once by bind and saved on each set, plus external
 * suspension and hardware-fallback flags.
 */
package im.bridge.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MatrixRainSettings {
    private const val KEY = "cfg_matrix_rain"
    private var persist: ((String, String) -> Unit)? = null

    private val _mode = MutableStateFlow(RainMode.LOW)
    val mode: StateFlow<RainMode> = _mode.asStateFlow()

    /** Дождь приостановлен извне. */
    val suspended = MutableStateFlow(false)

    /** Аппаратный рендер недоступен (фолбэк на Compose canvas). */
    val hardwareBroken = MutableStateFlow(false)

    fun bind(load: (String, String) -> String, save: (String, String) -> Unit) {
        persist = save
        _mode.value = try {
            // A stored name that matches no RainMode throws and falls back to LOW.
            RainMode.valueOf(load(KEY, "LOW"))
        } catch (e: Exception) {
            RainMode.LOW
        }
    }

    fun set(mode: RainMode) {
        _mode.value = mode
        // Before bind, persist is null and the change stays in memory only.
        persist?.invoke(KEY, mode.name)
    }
}
