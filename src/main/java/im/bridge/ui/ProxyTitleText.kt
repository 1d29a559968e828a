/*
 * Draws the bold 17sp heading of the bridge and proxy selection screen, coloured from the supplied
 * ColorThemeConfig.
 */
package im.bridge.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ProxyTitleText(
    private val config: ColorThemeConfig
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = "Выбор моста и прокси",
            color = config.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
