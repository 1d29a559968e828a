/*
 * Draws the accent underline of the auth tab row beneath the currently selected tab.
 */
package im.bridge.ui

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AuthScreenTabIndicator(
    themeConfig: ColorThemeConfig,
    selectedTab: MutableState<Int>,
    tabPositions: List<TabPosition>,
) {
    // Indexes tabPositions with selectedTab, so the tab index must stay below the list size or
    // this throws.
    TabRowDefaults.SecondaryIndicator(
        with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab.value]) },
        height = 3.dp,
        color = themeConfig.accent,
    )
}
