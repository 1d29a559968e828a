/*
 * Supplies the cancel caption, drawn in the theme's text color.
 */
package im.bridge.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import im.bridge.ui.ColorThemeConfig

/**
 * Label of the rename-topic dialog's cancel button.
 */
internal class CancelButtonLabel(private val theme: ColorThemeConfig) {
    /**
     * This is a member extension on RowScope, so callers need an instance in scope (via apply)
     * inside row content.
     */
    @Composable
    fun RowScope.Label() {
        Text("Отмена", color = theme.text)
    }
}
