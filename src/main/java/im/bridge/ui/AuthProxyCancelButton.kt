/*
 * Closes the proxy dialog and discards the changes: clicking only clears showProxyDialog, so the
 * inputs and the stored connection config stay as they were.
 */
package im.bridge.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AuthProxyCancelButton(
    showProxyDialog: MutableState<Boolean>,
    themeConfig: ColorThemeConfig,
) {
            TextButton(onClick = { showProxyDialog.value = false }) {
                Text("Отмена", color = themeConfig.text.copy(alpha = 0.7f))
            }
}
