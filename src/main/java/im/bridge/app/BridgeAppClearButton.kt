/*
 * Text button that calls onClearSharedContent when tapped, or does nothing if it is null, and
 * draws BridgeAppClearButtonContent with the theme.
 */
package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import im.bridge.ui.ColorThemeConfig

class BridgeAppClearButton(
    private val onClearSharedContent: (() -> Unit)?,
    private val themeConfig: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() =
        TextButton(
            onClick = { onClearSharedContent?.invoke() },
            content = { BridgeAppClearButtonContent(themeConfig) },
        )
}
