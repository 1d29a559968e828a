/*
 * Renders a storage-usage breakdown inside a column from shared StorageUsage state: a placeholder
 * row while the state is null, otherwise one formatted row per category, a divider and a total
 * row.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.bridge.platform.StorageUsage

/**
 * Picks the largest 1024-based unit the value reaches, e.g. 1536 gives 1.5 КБ; values under 1024
 * print as whole bytes, and 1 GiB and up gets two decimals.
 */
private fun Long.formatSize(): String = when {
    this < 1024L -> "$this Б"
    this < 1024L * 1024 -> "%.1f КБ".format(this / 1024.0)
    this < 1024L * 1024 * 1024 -> "%.1f МБ".format(this / (1024.0 * 1024))
    else -> "%.2f ГБ".format(this / (1024.0 * 1024 * 1024))
}

@Composable
internal fun ColumnScope.StorageDataInfoCard(theme: ColorThemeConfig, usageState: MutableState<StorageUsage?>) {
    // Reading value here subscribes the card, so it recomposes once the state is filled in.
    val usage = usageState.value

    if (usage == null) {
        InfoRow(theme, "Подсчёт…", "")
        return
    }

    InfoRow(theme, "📸 Фото и изображения", usage.photosBytes.formatSize())
    InfoRow(theme, "🎥 Видеозаписи", usage.videosBytes.formatSize())
    InfoRow(theme, "🎙️ Голосовые и аудио", usage.audioBytes.formatSize())
    InfoRow(theme, "📄 Документы и файлы", usage.docsBytes.formatSize())
    InfoRow(theme, "📋 Журналы диагностики", usage.logsBytes.formatSize())
    InfoRow(theme, "👤 Аватарки и профили", usage.filesBytes.formatSize())

    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        color = theme.text.copy(alpha = 0.08f)
    )

    // The total adds cacheBytes and filesBytes from usage.
    InfoRow(
        theme,
        "Всего занято",
        (usage.cacheBytes + usage.filesBytes).formatSize()
    )
}
