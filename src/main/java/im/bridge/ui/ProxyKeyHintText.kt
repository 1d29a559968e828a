/*
 * Shows a small hint under the proxy key field, worded from the current bridgeKey in a shared
 * MutableState. Reading value during composition means any write to that state recomposes the
 * hint.
 */
package im.bridge.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import im.bridge.network.proxy.ServerConnectionConfig

internal class ProxyKeyHintText(
    private val connectionConfig: MutableState<ServerConnectionConfig>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank or whitespace-only key counts as unset, so the bridge-proxy prompt shows instead
        // of the confirmation.
        Text(
            text = if (!connectionConfig.value.bridgeKey.isBlank()) {
                "Личный ключ задан ✓ (вставьте новый, чтобы заменить)"
            } else {
                "Ключ моста: bridge-proxy://… (если выдали)"
            },
            fontSize = 11.sp
        )
    }
}
