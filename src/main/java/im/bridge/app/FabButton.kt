/*
 * Shows a floating action button only on tab 0, and a tap opens one of two dialogs by setting
 * caller-owned MutableState flags. Filter chip 2 sets the create-group flag, and any other chip
 * sets the new-chat flag. The icon follows the same chip test, and the Matrix theme adds a green
 * border, a dark container and a green tint.
 */
package im.bridge.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ThemeMode
import im.bridge.ui.WhatsAppChatIcon
import im.bridge.ui.WhatsAppPlusUserIcon
import im.bridge.ui.MatrixGreen

/** Scaffold FAB — "new chat" (or "new group" when filter chip 2 is selected). */
@Composable
internal fun FabButton(
    selectedTab: Int,
    themeConfig: ColorThemeConfig,
    selectedFilterChip: Int,
    showCreateGroupDialog: MutableState<Boolean>,
    showNewChatDialog: MutableState<Boolean>,
) {
    // On any other tab nothing is emitted, so the scaffold shows no FAB.
    if (selectedTab == 0) {
        val isMatrix = themeConfig.mode == ThemeMode.MATRIX
        FloatingActionButton(
            onClick = {
                if (selectedFilterChip == 2) {
                    // This only raises the flag, and nothing here sets it back to false.
                    showCreateGroupDialog.value = true
                } else {
                    showNewChatDialog.value = true
                }
            },
            modifier = Modifier.size(56.dp).then(
                if (isMatrix) Modifier
                    .border(1.5.dp, MatrixGreen, RoundedCornerShape(16.dp))
                else Modifier
            ),
            shape = RoundedCornerShape(16.dp),
            containerColor = if (isMatrix) Color(0xFF062D14) else themeConfig.accent,
            contentColor = if (isMatrix) MatrixGreen else Color.White
        ) {
            // This must match the onClick test above, so that the icon shows which dialog a tap
            // will open.
            if (selectedFilterChip == 2) {
                WhatsAppPlusUserIcon(
                    tint = if (isMatrix) MatrixGreen else Color.White,
                    modifier = Modifier.size(26.dp)
                )
            } else {
                WhatsAppChatIcon(
                    tint = if (isMatrix) MatrixGreen else Color.White,
                    isNavigation = true,
                    modifier = Modifier.size(26.dp)
                )
            }
        }
    }
}
