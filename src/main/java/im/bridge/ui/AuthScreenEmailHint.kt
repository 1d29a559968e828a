/*
 * Shows a faded sample login hint whose example depends on the selected auth tab.
 */
package im.bridge.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun AuthScreenEmailHint(
    themeConfig: ColorThemeConfig,
    selectedTab: MutableState<Int>,
) {
    // Index 0 gets a bare name, and every other index gets a full address.
    Text(
        if (selectedTab.value == 0) "например: alex" else "alex@chat.example",
        color = themeConfig.text.copy(alpha = 0.4f),
        fontSize = 14.sp,
    )
}
