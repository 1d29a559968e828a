package im.bridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import im.bridge.network.proxy.ServerConnectionConfig

internal class AboutAppConnectionInfoContent(
    private val theme: ColorThemeConfig,
    private val connectionConfig: ServerConnectionConfig,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override operator fun invoke(infoCard: ColumnScope, composable: Composer, changed: Int) {
        // This uses the same skip test as the info card: run when changed and 17 differs from 16
        // or skipping is off.
        var flag = changed and 17 != 16 || !composable.skipping

        if (flag) {
            val userJid = connectionConfig.userJid
            InfoRow(
                    theme = theme,
                    label = "Учётная запись",
                    value = if (userJid.isBlank()) "—" else userJid,
                    composer = composable,
                    changed = 48
            )
            InfoRow(
                    theme = theme,
                    label = "Сервер",
                    value = "${connectionConfig.serverHost}:${connectionConfig.serverPort}",
                    composer = composable,
                    changed = 48
            )
            InfoRow(
                    theme = theme,
                    label = "Обновления",
                    value = "updates.example",
                    composer = composable,
                    changed = 432
            )
        } else {
            composable.skipToGroupEnd()
        }
    }
}
