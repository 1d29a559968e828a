package im.bridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A photo over the whole chat on black, with a top bar: back, who sent it and when, then
 * forward, share and save.
 */
@Composable
fun FullScreenImageViewer(
    imageUrl: String,
    senderName: String,
    formattedTime: String,
    onDismiss: () -> Unit,
    onDownload: () -> Unit,
    onForward: () -> Unit,
    onShare: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlatformAsyncImage(imageUrl, contentDescription = senderName, modifier = Modifier.fillMaxSize())
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) {
                Icon(RetroArrowBackIcon, contentDescription = "Назад", tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(senderName, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (formattedTime.isNotEmpty()) {
                    Text(formattedTime, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                }
            }
            IconButton(onClick = onForward) { WhatsAppForwardIcon(Color.White, Modifier.size(22.dp)) }
            IconButton(onClick = onShare) { Icon(Icons.Default.Share, contentDescription = "Поделиться", tint = Color.White) }
            IconButton(onClick = onDownload) { WhatsAppDownloadIcon(Color.White, Modifier.size(22.dp)) }
        }
    }
}
