/*
 * Renders one message row of a lazy chat list, chosen by index. It takes the message from items
 * and works out whether the row is selected, whether it is the first unread message and whether
 * selection mode is on. It builds remembered callbacks that pass the screen's MutableState
 * holders, the repository, the coroutine scope and the list state to small callback objects.
 * Everything then goes to ChatMessageItem. The object is built once with these holders and invoked
 * for each visible index.
 */
package im.bridge.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.QuickReply
import im.bridge.network.proxy.WebProxyManager
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list being shown plus the chat screen's shared state holders; the index given to
 * invoke must lie in 0 until items.size, since items[index] throws otherwise.
 */
internal class ChatRoomMessageItemContent(
    private val items: List<ChatMessage>,
    private val firstUnreadId: String?,
    private val conversation: ChatConversation,
    private val userJid: String,
    private val mediaPicker: PlatformMediaPicker,
    private val theme: ColorThemeConfig,
    private val messagesState: State<List<ChatMessage>>,
    private val quoteJumpStack: SnapshotStateList<String>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val replyingToState: MutableState<ChatMessage?>,
    private val chatRepository: ChatRepository,
    private val pendingFormMessageState: MutableState<ChatMessage?>,
    private val proxyManager: WebProxyManager,
    private val selectedTopicIdState: MutableState<String?>,
    private val isChatSearchOpenState: MutableState<Boolean>,
    private val chatSearchQueryState: MutableState<String>,
    private val currentSearchMatchIndexState: MutableState<Int>,
    private val inputTextState: MutableState<String>,
    private val selectedMessagesState: MutableState<Set<ChatMessage>>,
    private val editingMessageState: MutableState<ChatMessage?>,
    private val fullScreenReaderTextState: MutableState<String?>,
    private val fullScreenImageUrlState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Selection is matched by id rather than by object equality, so a message that comes back
        // with changed fields stays selected; reading selectedMessagesState.value here makes the
        // row recompose whenever the selection changes.
        val isSelected = selectedMessagesState.value.any { it.id == msg.id }
        val isFirstUnread = msg.id == firstUnreadId
        val isSelectionModeActive = selectedMessagesState.value.isNotEmpty()

        // Each callback is remembered under its keys, so it is rebuilt only when one of those keys
        // changes; callbacks given MutableState holders rather than plain values can still reach
        // later values without being rebuilt.
        val onQuoteClick = remember(messagesState, quoteJumpStack, msg, coroutineScope, listState) {
            QuoteJumpCallback(quoteJumpStack, msg, coroutineScope, messagesState, listState)
        }
        val onReplyClick = remember(replyingToState) { ReplyCallback(replyingToState, editingMessageState) }
        val onReaction = remember(chatRepository, conversation, msg, userJid) {
            ReactionCallback(chatRepository, conversation, msg, userJid, selectedMessagesState)
        }
        // A tap toggles only while something is selected; a long press always toggles.
        val onToggleSelect = remember(msg) { ToggleSelectedMessageIfAnyCallback(msg, selectedMessagesState) }
        val onLongClick = remember(msg) { ToggleSelectedMessageCallback(msg, selectedMessagesState) }
        val onOpenReaderText = remember { ReaderTextCallback(fullScreenReaderTextState) }
        val onOpenImage = remember { ImageUrlCallback(fullScreenImageUrlState) }
        val onRetry = remember(chatRepository, conversation, msg) { RetryMessageCallback(chatRepository, conversation, msg) }
        // Form answers are reduced to one quick reply built from the first pair: answers
        // [("Yes","y"),("No","n")] send QuickReply("Yes","y"), and an empty list sends nothing.
        val onSubmitForm: (List<Pair<String, String>>) -> Unit = remember(msg, pendingFormMessageState, chatRepository, conversation, userJid, proxyManager, selectedTopicIdState) {
            // The semicolon ends this statement, so the lambda below is read as the result of the
            // remember block rather than as a trailing lambda passed to QuickReplyCallback.
            val onQuickReply = QuickReplyCallback(msg, chatRepository, conversation, userJid, pendingFormMessageState, proxyManager, selectedTopicIdState);
            { answers -> answers.firstOrNull()?.let { (label, value) -> onQuickReply(QuickReply(label, value)) } }
        }
        // A tapped #tag opens chat search with it; a new query restarts at the first match.
        val onHashtagClick = remember(isChatSearchOpenState, chatSearchQueryState, currentSearchMatchIndexState) {
            SearchTagCallback(isChatSearchOpenState, chatSearchQueryState, currentSearchMatchIndexState)
        }
        // A tapped @mention is added to the input.
        val onMentionClick = remember(inputTextState) { MentionCallback(inputTextState) }

        // allMessages reads messagesState.value during composition, so the row also recomposes
        // whenever the list held by that state changes.
        ChatMessageItem(
            item = msg, isSelected = isSelected, isSelectionModeActive = isSelectionModeActive,
            isFirstUnread = isFirstUnread, conversation = conversation, currentUserJid = userJid,
            mediaPicker = mediaPicker, theme = theme, allMessages = messagesState.value,
            onQuoteClick = onQuoteClick, onReplyClick = onReplyClick, onReaction = onReaction,
            onToggleSelect = onToggleSelect, onLongClick = onLongClick, onOpenReaderText = onOpenReaderText,
            onOpenImage = onOpenImage, onRetry = onRetry, onSubmitForm = onSubmitForm,
            onHashtagClick = onHashtagClick, onMentionClick = onMentionClick
        )
    }
}
