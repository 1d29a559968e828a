/*
 * Shows a mute explanation and four duration choices for one conversation. Tapping a choice turns
 * its duration into an absolute end time, stores it through setMuted and clears chatToMute.
 * Durations are milliseconds, and a negative value stands for an indefinite mute. The explanation
 * states that notifications and sound stop while unread messages are still counted.
 */
package im.bridge.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.MUTED_FOREVER
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.EmojiLabel

@Composable
internal fun MuteOptionsContent(
    themeConfig: ColorThemeConfig,
    chatRepository: ChatRepository,
    target: ChatConversation,
    chatToMute: MutableState<ChatConversation?>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            "Уведомления и звук от этого чата не будут приходить. " +
                "Непрочитанные сообщения продолжат считаться.",
            color = themeConfig.text.copy(alpha = 0.7f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(10.dp))
        // Milliseconds per choice: 1 hour is 3,600,000, 8 hours is 28,800,000, and 2 days is 48 ×
        // 3,600,000 = 172,800,000. The -1 entry selects MUTED_FOREVER.
        listOf(
            "На 1 час" to 3_600_000L,
            "На 8 часов" to 8L * 3_600_000L,
            "На 2 дня" to 48L * 3_600_000L,
            "Навсегда" to -1L
        ).forEach { (label, duration) ->
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable {
                    // A negative duration mutes the chat indefinitely
                    val until = if (duration < 0L) MUTED_FOREVER
                    else currentTimeMillis() + duration
                    // For a finite choice, the end time is the current time plus the duration. For
                    // example, a current value of 1,000,000 with "На 1 час" stores 4,600,000.
                    chatRepository.setMuted(target.id, until)
                    // The mute target is cleared only after setMuted has been called.
                    chatToMute.value = null
                }.padding(horizontal = 8.dp, vertical = 12.dp)
            ) {
                // Each label gets the bell emoji as a prefix and is drawn with the theme's text
                // and accent colours.
                EmojiLabel(
                    "🔕 $label",
                    themeConfig.text,
                    themeConfig.accent,
                    fontSize = 15.sp
                )
            }
        }
    }
}
