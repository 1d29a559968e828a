/*
 * Derives the unread badge total from the conversation list and passes it, with the selected tab,
 * theme and tab callback, to BottomNav.
 */
package im.bridge.app

import androidx.compose.runtime.Composable
import im.bridge.database.ChatConversation
import im.bridge.ui.ColorThemeConfig

/** The app's bottom navigation (unread badge + tab selection). */
@Composable
internal fun BottomNavBar(
    themeConfig: ColorThemeConfig,
    conversations: List<ChatConversation>,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
) {
    // An empty list gives 0; for example, unread counts 2 and 3 give 5.
    val totalUnread = conversations.fold(0) { acc, it -> acc + it.unreadCount }
    BottomNav(
        selectedTab,
        themeConfig,
        totalUnread,
        onTabSelected
    )
}
