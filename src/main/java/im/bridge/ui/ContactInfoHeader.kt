/*
 * Builds the centred header column of a contact info screen from a ChatConversation: a 96 dp
 * circular avatar, the display name, a copyable JID line, an optional status and, for non-group
 * chats, audio and video quick actions. The caller supplies all behaviour (avatar taps, call
 * callbacks and the clipboard manager), so the composable keeps no state of its own. The
 * isRealGroup flag hides the call row and replaces the visible JID with a group label. Separately,
 * conversation.isGroup controls the avatar's channel style.
 */
package im.bridge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatConversation

import kotlin.text.isNullOrBlank
import kotlin.text.substringBefore

// ── Контент колонки: аватар + имя + статус + быстрые действия ──────────────

@Composable
internal fun ContactInfoHeader(
    conversation: ChatConversation,
    onAvatarClick: (() -> Unit)?,
    theme: ColorThemeConfig,
    isRealGroup: Boolean,
    clipboardManager: androidx.compose.ui.platform.ClipboardManager,
    statusText: String?,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit
) {
    // Extra top and bottom padding (24 and 20 dp) separates the header from surrounding content,
    // while the side padding keeps the ellipsised name away from the edges.
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Аватар — кликабельный, действие задаётся снаружи
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(CircleShape)
                .clickable { onAvatarClick?.invoke() },
            contentAlignment = Alignment.Center
        ) {
            // The avatar size matches the 96 dp box, so the circular clip fits it exactly; the
            // box, not the avatar, receives clicks, and when onAvatarClick is null the tap does
            // nothing.
            BridgeAvatar(
                avatarUrl = conversation.avatarUrl,
                displayName = conversation.displayName,
                theme = theme,
                avatarSize = 96.dp,
                fontSize = 40.sp,
                isChannel = conversation.isGroup
            )
        }

        Spacer(Modifier.height(14.dp))

        // Имя контакта
        Text(
            conversation.displayName,
            color = theme.text,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Below, both the shown text and the copied text keep only the part before the first
        // slash, so user@host/phone becomes user@host, and a JID without a slash is used whole;
        // groups still copy the JID even though they display a label instead.
        Spacer(Modifier.height(4.dp))

        // JID с кликом — копирует в буфер
        Text(
            if (isRealGroup) "Группа" else conversation.contactJid.substringBefore("/"),
            color = theme.accent,
            fontSize = 14.sp,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable { clipboardManager.setText(AnnotatedString(conversation.contactJid.substringBefore("/"))) }
                .padding(horizontal = 8.dp, vertical = 2.dp)
        )

        // Статус, если задан
        if (!statusText.isNullOrBlank()) {
            // The spacer sits inside the condition so that no gap is left when the status is null
            // or blank.
            Spacer(Modifier.height(6.dp))
            Text(
                statusText,
                color = theme.text.copy(alpha = 0.7f),
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(20.dp))

        // Быстрые действия — только не для групп
        if (!isRealGroup) {
            // SpaceEvenly spreads the two actions across the full width with equal gaps between
            // and around them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                QuickActionItem({ Icon(Icons.Default.Phone, contentDescription = null, tint = theme.accent) }, label = "Аудио", config = theme, onClick = onAudioCall)
                QuickActionItem({ WhatsAppVideoCallIcon(theme.accent) }, label = "Видео", config = theme, onClick = onVideoCall)
            }
        }
    }
}
