/*
 * Renders the status dialog's settings button, which closes the dialog and opens the settings
 * screen in a single click.
 */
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
    // The logs flag is cleared along with the dialog flag, so the log toggle starts collapsed the
    // next time the dialog opens.
    TextButton(onClick = { showStatusDialog.value = false; showLogsInStatusDialog.value = false; isSettingsOpen.value = true }) {
        EmojiLabel("⚙️ Настройки", themeConfig.text.copy(alpha = 0.7f), emojiTint = themeConfig.accent)
    }
}
