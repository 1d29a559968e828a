package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.network.antidpi.AntiDpiSniManager

/**
 * Проверка anti-DPI SNI: [AntiDpiSniManager.autoProbeAndSelectBestSni] с зондированием хостов.
 * Вызывает [onAntiDpiSniChange] только при найденном быстром хосте. Переключает [isProbing] и
 * выставляет итоговый статус [probeResult].
 */
internal suspend fun probeAntiDpiSni(
    onAntiDpiSniChange: ((String) -> Unit)?,
    isProbing: MutableState<Boolean>,
    probeResult: MutableState<String>,
) {
    // Any Exception becomes null, so a failed probe and an empty result show the same message.
    val best = try {
        AntiDpiSniManager.autoProbeAndSelectBestSni()
    } catch (e: Exception) {
        null
    }
    // Probing is cleared before either outcome is reported, so the button label resets on both
    // paths.
    isProbing.value = false
    if (best != null) {
        onAntiDpiSniChange?.invoke(best)
        probeResult.value = "✓ Выбран самый быстрый: $best"
    } else {
        probeResult.value = "⚠️ Проверка не удалась"
    }
}
