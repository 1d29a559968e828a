package im.bridge.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.MessageDeliveryStatus
import im.bridge.database.MessageType
import im.bridge.database.mediaFileName
import im.bridge.database.mimeTypeForName
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.EmojiLabel
import im.bridge.ui.MessageStatusIcon
import im.bridge.ui.PlatformAsyncImage
import im.bridge.ui.QuickReplyRow
import im.bridge.ui.WhatsAppCheckBlue
import im.bridge.ui.danger
import im.bridge.ui.formatTimestamp
import im.bridge.ui.markdown.MarkdownView
import im.bridge.ui.mutedText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Reactions offered above a selected message. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Longer bodies are cut in the bubble and open in full in the reader. */
private const val READER_THRESHOLD = 600

/**
 * One message of the chat room: a bubble that is swiped right to reply, tapped or long-pressed to
 * select, with its quote, media, quick replies, reactions and delivery status.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatMessageItem(
    item: ChatMessage,
    isSelected: Boolean,
    isSelectionModeActive: Boolean,
    isFirstUnread: Boolean,
    conversation: ChatConversation,
    currentUserJid: String,
    mediaPicker: PlatformMediaPicker,
    theme: ColorThemeConfig,
    allMessages: List<ChatMessage>,
    onQuoteClick: (String) -> Unit,
    onReplyClick: (ChatMessage) -> Unit,
    onReaction: (String) -> Unit,
    onToggleSelect: () -> Unit,
    onLongClick: () -> Unit,
    onOpenReaderText: (String) -> Unit,
    onOpenImage: (String) -> Unit,
    onRetry: () -> Unit,
    onSubmitForm: (List<Pair<String, String>>) -> Unit,
    onHashtagClick: (String) -> Unit,
    onMentionClick: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        if (isFirstUnread) {
            Text(
                "Непрочитанные сообщения",
                color = theme.mutedText, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).background(theme.surface).padding(4.dp),
            )
        }
        // Call logs and security notices are centred notes, not bubbles.
        if (item.type == MessageType.CALL_LOG || item.type == MessageType.SECURITY_NOTICE) {
            Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
                EmojiLabel(
                    "${item.body}  ${formatTimestamp(item.timestamp)}", theme.mutedText, emojiTint = theme.accent,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(theme.surface).padding(horizontal = 10.dp, vertical = 4.dp),
                    fontSize = 12.sp,
                )
            }
            return@Column
        }
        val outgoing = !item.isIncoming
        val scope = rememberCoroutineScope()
        val swipeX = remember { Animatable(0f) }
        val swipeLimit = with(LocalDensity.current) { 72.dp.toPx() }
        Row(
            Modifier.fillMaxWidth()
                .background(if (isSelected) theme.accent.copy(alpha = 0.18f) else Color.Transparent)
                .pointerInput(item.id) {
                    // A swipe to the right that reaches most of the limit starts a reply.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (swipeX.value >= swipeLimit * 0.8f) onReplyClick(item)
                            scope.launch { swipeX.animateTo(0f) }
                        },
                        onDragCancel = { scope.launch { swipeX.animateTo(0f) } },
                    ) { _, dx -> scope.launch { chatMessageSwipeSnap(swipeX, dx, swipeLimit) } }
                }
                .combinedClickable(onClick = onToggleSelect, onLongClick = onLongClick)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
        ) {
            Column(
                Modifier.offset { IntOffset(swipeX.value.roundToInt(), 0) }
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (outgoing) theme.outgoingBubble else theme.incomingBubble)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                if (conversation.isGroup && item.isIncoming) {
                    Text(item.senderJid.substringBefore("@"), color = theme.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                if (item.isForwarded) {
                    Text("↪ Переслано", color = theme.mutedText, fontSize = 11.sp, fontStyle = FontStyle.Italic)
                }
                item.replyToId?.let { replyId ->
                    val quoted = allMessages.firstOrNull { it.id == replyId }
                    val preview = item.replyToPreview ?: quoted?.body ?: "…"
                    Row(
                        Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(6.dp)).background(theme.text.copy(alpha = 0.06f))
                            .clickable { onQuoteClick(replyId) }.padding(6.dp),
                    ) {
                        Box(Modifier.width(3.dp).height(32.dp).background(theme.accent))
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text(
                                if (quoted == null || quoted.isIncoming) quoted?.senderJid?.substringBefore("@") ?: conversation.displayName else "Вы",
                                color = theme.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                            )
                            Text(preview, color = theme.text.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 2)
                        }
                    }
                }
                val mediaUrl = item.mediaUrl?.takeIf { it.isNotBlank() }
                when (item.type) {
                    MessageType.IMAGE -> {
                        val url = mediaUrl ?: item.body
                        PlatformAsyncImage(
                            url, contentDescription = "Фотография",
                            modifier = Modifier.size(220.dp).clip(RoundedCornerShape(8.dp))
                                .clickable { if (isSelectionModeActive) onToggleSelect() else onOpenImage(url) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                    MessageType.AUDIO -> VoiceMessagePlayer(mediaUrl, mediaPicker, theme)
                    MessageType.FILE, MessageType.VIDEO -> {
                        val name = item.body.ifBlank { mediaFileName(item, mediaUrl) }
                        Row(
                            Modifier.clip(RoundedCornerShape(8.dp)).background(theme.text.copy(alpha = 0.06f))
                                .clickable(enabled = mediaUrl != null) {
                                    if (isSelectionModeActive) onToggleSelect()
                                    else mediaPicker.openFile(mediaUrl!!, mimeTypeForName(mediaFileName(item, mediaUrl), item.type))
                                }.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (item.type == MessageType.VIDEO) "📹" else "📄", fontSize = 22.sp)
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(name, color = theme.text, fontSize = 14.sp, maxLines = 2)
                                if (item.mediaSize > 0) Text("${(item.mediaSize + 1023) / 1024} КБ", color = theme.mutedText, fontSize = 11.sp)
                            }
                        }
                    }
                    else -> {
                        // Long bodies are cut here; the reader shows them in full.
                        val long = item.body.length > READER_THRESHOLD
                        MarkdownView(
                            text = if (long) item.body.take(READER_THRESHOLD) + "…" else item.body,
                            color = theme.text,
                            onHashtagClick = onHashtagClick,
                            onMentionClick = onMentionClick,
                        )
                        if (long) {
                            Text(
                                "Читать полностью", color = theme.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 4.dp).clickable { onOpenReaderText(item.body) },
                            )
                        }
                    }
                }
                // A form's own "other" option opens the free answer.
                if (item.quickReplies.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    QuickReplyRow(item.quickReplies, item.answeredReply, onClick = { onSubmitForm(listOf(it.label to it.value)) })
                }
                if (item.reactions.isNotEmpty()) {
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        item.reactions.filterValues { it.isNotEmpty() }.forEach { (emoji, users) ->
                            val mine = users.any { it.equals(currentUserJid, ignoreCase = true) }
                            Text(
                                if (users.size > 1) "$emoji ${users.size}" else emoji, fontSize = 13.sp, color = theme.text,
                                modifier = Modifier.clip(RoundedCornerShape(10.dp))
                                    .background(if (mine) theme.accent.copy(alpha = 0.25f) else theme.text.copy(alpha = 0.08f))
                                    .clickable { onReaction(emoji) }.padding(horizontal = 6.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
                Row(Modifier.align(Alignment.End).padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (!item.isEncrypted && item.isIncoming) Text("🔓 ", fontSize = 10.sp)
                    if (item.isEdited) Text("изм. ", color = theme.mutedText, fontSize = 10.sp)
                    Text(formatTimestamp(item.timestamp), color = theme.mutedText, fontSize = 10.sp)
                    if (outgoing) {
                        Spacer(Modifier.width(3.dp))
                        MessageStatusIcon(item.status, theme.mutedText, WhatsAppCheckBlue)
                    }
                }
                if (outgoing && item.status == MessageDeliveryStatus.FAILED) {
                    Text(item.failReason ?: "Не отправлено", color = theme.danger, fontSize = 11.sp)
                    Text(
                        "Повторить", color = theme.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable(onClick = onRetry).padding(vertical = 2.dp),
                    )
                }
            }
        }
        // A selected message offers the quick reactions.
        if (isSelected) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = if (outgoing) Arrangement.End else Arrangement.Start,
            ) {
                QUICK_REACTIONS.forEach { emoji ->
                    Text(emoji, fontSize = 20.sp, modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { onReaction(emoji) }.padding(4.dp))
                }
            }
        }
    }
}

/** Play/pause, position and speed of a voice message; progress is polled while it plays. */
@Composable
private fun VoiceMessagePlayer(url: String?, mediaPicker: PlatformMediaPicker, theme: ColorThemeConfig) {
    var playing by remember(url) { mutableStateOf(url != null && mediaPicker.currentPlayingUri() == url && mediaPicker.isAudioPlaying()) }
    var progress by remember(url) { mutableFloatStateOf(0f) }
    var speed by remember { mutableFloatStateOf(mediaPicker.getPlaybackSpeed()) }
    LaunchedEffect(playing) {
        while (playing) {
            val duration = mediaPicker.audioDurationMs()
            if (duration > 0) progress = mediaPicker.audioPositionMs().toFloat() / duration
            if (mediaPicker.currentPlayingUri() != url) playing = false
            delay(250)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (playing) "⏸" else "▶", color = theme.accent, fontSize = 22.sp,
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(enabled = url != null) {
                if (playing) {
                    mediaPicker.stopAudio()
                    playing = false
                } else {
                    mediaPicker.playAudio(url!!, speed) { playing = false; progress = 0f }
                    playing = true
                }
            }.padding(6.dp),
        )
        Column(Modifier.width(150.dp)) {
            Text("🎵 Голосовое сообщение", color = theme.text, fontSize = 12.sp)
            Slider(
                value = progress,
                onValueChange = { value ->
                    progress = value
                    if (playing) mediaPicker.seekAudio((value * mediaPicker.audioDurationMs()).toLong())
                },
                modifier = Modifier.height(24.dp),
            )
        }
        // Cycles 1x → 1.5x → 2x and applies at once to what is playing.
        Text(
            "${if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()}x", color = theme.mutedText, fontSize = 12.sp,
            modifier = Modifier.clickable {
                speed = when (speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
                mediaPicker.setPlaybackSpeed(speed)
            }.padding(6.dp),
        )
    }
}
