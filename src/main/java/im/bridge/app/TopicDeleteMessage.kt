/*
 * Shows the delete warning with this topic's title inserted in guillemets, in the theme's text
 * color at 80% alpha and 13.5sp.
 */
package im.bridge.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatTopic
import im.bridge.ui.ColorThemeConfig

/**
 * Body text of the delete-subtopic confirmation dialog.
 */
internal class TopicDeleteMessage(
    private val topic: ChatTopic,
    private val theme: ColorThemeConfig,
) {
    @Composable
    operator fun invoke() {
        // Two literals joined with + form one sentence; the trailing space in the first keeps the
        // words apart.
        Text(
            "Все сообщения в подчате «${topic.title}» будут удалены " +
                "с устройства, а сессия закрыта.",
            color = theme.text.copy(alpha = 0.8f),
            fontSize = 13.5.sp,
        )
    }
}
