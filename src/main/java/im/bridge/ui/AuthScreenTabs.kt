/*
 * Renders the two auth tabs: create account at index 0 and sign-in at index 1. Both write the
 * shared selectedTab state, and each click also clears the error message so a stale error does not
 * carry over to the other form.
 */
package im.bridge.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun AuthScreenTabs(
    selectedTab: MutableState<Int>,
    errorMessage: MutableState<String?>,
    isRegistrationSupported: State<Boolean>,
    themeConfig: ColorThemeConfig,
) {
    // Only clickable while isRegistrationSupported is true; its selection styling still follows
    // selectedTab either way.
    Tab(
        selected = selectedTab.value == 0,
        onClick = {
            selectedTab.value = 0
            errorMessage.value = null
        },
        enabled = isRegistrationSupported.value,
        text = {
            Text(
                "Создать аккаунт",
                color = if (selectedTab.value == 0) themeConfig.accent else themeConfig.text.copy(alpha = 0.6f),
                fontWeight = if (selectedTab.value == 0) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
    // The sign-in tab sets no enabled flag, so it stays clickable. Its label turns accent-coloured
    // and bold only when index 1 is chosen.
    Tab(
        selected = selectedTab.value == 1,
        onClick = {
            selectedTab.value = 1
            errorMessage.value = null
        },
        text = {
            Text(
                "Вход",
                color = if (selectedTab.value == 1) themeConfig.accent else themeConfig.text.copy(alpha = 0.6f),
                fontWeight = if (selectedTab.value == 1) FontWeight.Bold else FontWeight.Normal,
            )
        },
    )
}
