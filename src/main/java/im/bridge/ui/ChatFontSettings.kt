/*
 * Holds the chat font and text size as process-wide state flows that the UI can observe. Until
 * bind runs, changes stay in memory only. bind loads stored values through the supplied function,
 * falling back to SYSTEM for an unknown font name and clamping size to 12..24 sp. It also keeps
 * the save function so later setters write through it.
 */
package im.bridge.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/// Глобальная настройка шрифта переписки и его размера.
object ChatFontSettings {
    private const val KEY_FONT = "cfg_chat_font"
    private const val KEY_SIZE_SP = "cfg_chat_font_sp"

    /// Базовый размер.
    const val DEFAULT_SP = 15f
    /// Границы размера.
    const val MIN_SP = 12f
    const val MAX_SP = 24f

    private val _font = MutableStateFlow(ChatFont.SYSTEM)
    val font: StateFlow<ChatFont> = _font.asStateFlow()

    private val _sizeSp = MutableStateFlow(DEFAULT_SP)
    val sizeSp: StateFlow<Float> = _sizeSp.asStateFlow()

    private var persist: ((key: String, value: String) -> Unit)? = null

    fun bind(load: (key: String, default: String) -> String, save: (key: String, value: String) -> Unit) {
        persist = save
        _font.value = try {
            ChatFont.valueOf(load(KEY_FONT, ChatFont.SYSTEM.name))
        } catch (e: Exception) {
            ChatFont.SYSTEM
        }
        // Нечисловое значение откатывается к дефолту, как и неизвестное имя шрифта.
        _sizeSp.value = (load(KEY_SIZE_SP, DEFAULT_SP.toString()).toFloatOrNull() ?: DEFAULT_SP)
            .coerceIn(MIN_SP, MAX_SP)
    }

    fun setFont(font: ChatFont) {
        _font.value = font
        persist?.invoke(KEY_FONT, font.name)
    }

    fun setSizeSp(sp: Float) {
        // Clamping happens before both the flow update and the save, so 30 is stored as 24.0.
        val clamped = sp.coerceIn(MIN_SP, MAX_SP)
        _sizeSp.value = clamped
        persist?.invoke(KEY_SIZE_SP, clamped.toString())
    }
}
