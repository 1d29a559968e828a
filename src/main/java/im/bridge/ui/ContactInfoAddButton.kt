/*
 * Renders the add label in the theme's accent colour and semi-bold; as a RowScope extension it can
 * only be placed inside a Row.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ContactInfoAddButton(theme: ColorThemeConfig) {
    Text("➕ Добавить", color = theme.accent, fontWeight = FontWeight.SemiBold)
}
