package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import im.bridge.ui.ColorThemeConfig

/** Decoration of the search input: placeholder shown when the query is empty. */
@Composable
internal fun SearchFieldDecoration(
    themeConfig: ColorThemeConfig,
    isMatrixTheme: Boolean,
    searchQuery: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    // The placeholder shows only while the query is empty and disappears as soon as the first
    // character is typed.
    if (searchQuery.value.isEmpty()) {
        // The Matrix theme gets a terminal-style prompt in monospace to match its look.
        Text(
            text = if (isMatrixTheme) ">_ поиск" else "Поиск",
            color = themeConfig.text.copy(alpha = 0.5f),
            fontSize = 15.sp,
            fontFamily = if (isMatrixTheme) FontFamily.Monospace else FontFamily.Default
        )
    }
    innerTextField() // The real input is always drawn, over the placeholder
}
