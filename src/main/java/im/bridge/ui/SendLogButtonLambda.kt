/*
 * Supplies one shared composable lambda that draws a 13sp text label for sending the diagnostics
 * log.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object SendLogButtonLambda {
    /**
     * Typed as a RowScope extension, so it fits row-style content slots such as Material button
     * content.
     */
    val lambda: @Composable (RowScope.() -> Unit) = { Text("Отправить журнал диагностики", fontSize = 13.sp) }
}
