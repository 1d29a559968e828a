package im.bridge.network.antidpi

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Пул доменов маскировки (SNI) для анти-DPI: активный домен, смена по кругу,
 * остывание домена после сбоя и автоподбор самого быстрого через [sniProbe].
 */
object AntiDpiSniManager {
    /** Домены маскировки, по кругу. */
    val allSnis: List<String> = listOf(
        "static.cdn-front.example",
        "img.cdn-front.example",
        "api.maps-front.example",
        "video.media-front.example",
    )

    /** Сколько домен остывает после сбоя, мс. */
    private const val COOLDOWN_MS = 5 * 60_000L
    private val failedAt = ConcurrentHashMap<String, Long>()

    private val _currentSni = MutableStateFlow(allSnis.first())
    val currentSni: StateFlow<String> = _currentSni.asStateFlow()

    var activeSni: String
        get() = _currentSni.value
        set(value) { _currentSni.value = value.trim().lowercase() }

    /** Anti-DPI (SNI fronting) по умолчанию включён, как и в настройках. */
    val isAntiDpiEnabled = MutableStateFlow(true)

    /** Задержка ответа через данный SNI, мс; null — не ответил. */
    var sniProbe: (suspend (String?) -> Long?)? = null

    fun isCoolingDown(sni: String): Boolean =
        failedAt[sni]?.let { System.currentTimeMillis() - it < COOLDOWN_MS } ?: false

    fun reportSuccess(sni: String) {
        failedAt.remove(sni)
    }

    /** Домен остывает; если он активный — переходим на следующий. */
    fun reportFailure(sni: String) {
        failedAt[sni] = System.currentTimeMillis()
        if (sni == activeSni) rotateToNextSni()
    }

    /** Следующий по кругу неостывающий домен (все остывают — просто следующий). */
    fun rotateToNextSni(): String {
        val from = allSnis.indexOf(activeSni)
        val order = (1..allSnis.size).map { allSnis[(from + it).mod(allSnis.size)] }
        activeSni = order.firstOrNull { !isCoolingDown(it) } ?: order.first()
        return activeSni
    }

    /** Проверяет неостывающие домены, делает активным самый быстрый; null — никто не ответил. */
    suspend fun autoProbeAndSelectBestSni(): String? {
        val probe = sniProbe ?: return null
        val timings = allSnis.filterNot(::isCoolingDown).mapNotNull { sni ->
            val ms = probe(sni)
            if (ms == null) reportFailure(sni) else reportSuccess(sni)
            ms?.let { sni to it }
        }
        val best = timings.minByOrNull { it.second }?.first ?: return null
        activeSni = best
        return best
    }
}
