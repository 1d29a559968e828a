package im.bridge.network.antidpi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Быстрый пробник SNI. Шлёт короткий GET на наш API-хост с этим SNI,
 * меряет задержку. null = SNI не ответил.
 */
object AntiDpiProbe {

    suspend fun probe(sni: String?): Long? = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        val resp = try {
            // Лёгкий заход: главная страница API-хоста
            AntiDpiHttp.get(
                urlString = "https://cloud.vendor.example/",
                sni = sni,
                timeoutMs = 3_000,
                redirects = 0
            )
        } catch (e: Exception) {
            return@withContext null
        }
        // Любой HTTP-ответ = SNI живой.
        return@withContext try {
            if (resp.status in 100..599) System.currentTimeMillis() - t0 else null
        } finally {
            try { resp.close() } catch (_: Exception) {}
        }
    }
}
