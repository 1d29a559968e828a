package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.EmojiLabel

@Composable
fun StatusDialogButtons(
    showStatusDialog: MutableState<Boolean>,
    showLogsInStatusDialog: MutableState<Boolean>,
    isSettingsOpen: MutableState<Boolean>,
    themeConfig: ColorThemeConfig
) {
    val showStatusDialogS = showStatusDialog
    val showLogsS = showLogsInStatusDialog
    val isSettingsOpenS = isSettingsOpen
    val tc = themeConfig

    // Both dialog flags are cleared before settings opens, so settings is not drawn over the
    // dialog and logs start collapsed when it reopens.
    TextButton(onClick = { showStatusDialogS.value = false; showLogsS.value = false; isSettingsOpenS.value = true }) {
        EmojiLabel("⚙️ Настройки", tc.text.copy(alpha = 0.7f), emojiTint = tc.accent)
    }
}
