/*
 * Renders three label–value rows for the About connection card from the passed config, with a
 * fixed host string in the updates row.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.bridge.network.proxy.ServerConnectionConfig

/** The About screen's connection card: account, server and the updates host. */
@Composable
internal fun ColumnScope.AboutAppConnectionInfoContent(theme: ColorThemeConfig, connectionConfig: ServerConnectionConfig) {
    val userJid = connectionConfig.userJid
    // A blank identifier, including a whitespace-only one, shows a dash.
    InfoRow(theme = theme, label = "Учётная запись", value = if (userJid.isBlank()) "—" else userJid)
    // Host and port are joined with a colon, so host h and port 5222 render as h:5222.
    InfoRow(theme = theme, label = "Сервер", value = "${connectionConfig.serverHost}:${connectionConfig.serverPort}")
    InfoRow(theme = theme, label = "Обновления", value = "updates.example")
}
