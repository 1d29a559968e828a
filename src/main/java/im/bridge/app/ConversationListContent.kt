/*
 * Renders the share-target picker: a one-line summary of the incoming shared content, a divider,
 * then a scrolling list with one SharedContentTargetItem row per conversation. The composable
 * keeps no state of its own. It passes the scope, repository, media picker, clear callback,
 * connection config, active-conversation state and theme through to each row unchanged, so
 * selection behaviour lives in that row.
 */
package im.bridge.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import im.bridge.ui.ColorThemeConfig

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ConversationListContent(
    incomingSharedContent: SharedContent,
    themeConfig: ColorThemeConfig,
    conversations: State<List<ChatConversation>>,
    coroutineScope: CoroutineScope,
    chatRepository: ChatRepository,
    mediaPicker: PlatformMediaPicker,
    onClearSharedContent: () -> Unit,
    connectionConfig: MutableState<ServerConnectionConfig>,
    activeConversation: MutableState<ChatConversation?>
) {
    // The 360 dp cap bounds the picker's height, so a long conversation list scrolls inside it.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        // Summary of the content being shared, above the list of target conversations
        Text(
            text = buildString {
                // Text takes priority: when non-blank text is shared, the file count is not shown,
                // even if URIs are also present.
                if (!(incomingSharedContent.text.isNullOrBlank())) {
                    append("Текст: ")
                    // Only the first 60 characters are shown, and the ellipsis is appended even to
                    // shorter text, so a 10-character text still ends in "...".
                    append(incomingSharedContent.text.take(60))
                    append("...")
                } else {
                    append("Файлов для отправки: ")
                    append(incomingSharedContent.uris.size)
                }
            },
            fontSize = 13.sp,
            color = themeConfig.text.copy(alpha = 0.7f),
            modifier = Modifier.padding(bottom = 8.dp)
        )
        HorizontalDivider(color = themeConfig.text.copy(alpha = 0.1f))

        LazyColumn(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The state is read inside the list scope, so a new conversation list recomposes the
            // rows. An empty list leaves only the summary and divider visible.
            val conversationList = conversations.value
            items(conversationList) { conversation ->
                SharedContentTargetItem(
                    conversation,
                    coroutineScope,
                    incomingSharedContent,
                    chatRepository,
                    mediaPicker,
                    onClearSharedContent,
                    connectionConfig,
                    activeConversation,
                    themeConfig
                )
            }
        }
    }
}
