/*
 * Renders four label–value rows for the About app card: the passed version, a fixed package name,
 * the platform's device model name and a fixed UI toolkit label.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.bridge.getDeviceModelName

/** The About screen's app card: version, package, device and UI toolkit. */
@Composable
internal fun ColumnScope.AboutAppInfoCardContent(theme: ColorThemeConfig, version: String) {
    InfoRow(theme = theme, label = "Версия", value = version)
    InfoRow(theme = theme, label = "Пакет", value = "im.bridge.kmp")
    InfoRow(theme = theme, label = "Устройство", value = getDeviceModelName())
    InfoRow(theme = theme, label = "Интерфейс", value = "Compose Multiplatform")
}
