/*
 * Shows a cancel text button whose click sets the shared group-exit confirmation state to zero.
 */
package im.bridge.app

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.bridge.ui.ColorThemeConfig

@Composable
internal fun chatRoomCancelButton(
    confirmGroupExit: MutableState<Int>,
    theme: ColorThemeConfig,
) {
    TextButton(onClick = { confirmGroupExit.value = 0 }) { ChatRoomCancelLabel(theme) }
}
