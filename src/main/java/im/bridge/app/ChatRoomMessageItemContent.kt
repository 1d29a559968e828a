package im.bridge.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.WebProxyManager
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one message row. Every callback writes into the shared states passed in, so a row keeps no
 * state of its own.
 */
private class ChatRoomMessageItemContent(
    private val items: List<ChatMessage>,
    private val firstUnreadId: String?,
    private val conversation: ChatConversation,
    private val userJid: String,
    private val mediaPicker: PlatformMediaPicker,
    private val theme: ColorThemeConfig,
    private val messagesState: State<List<ChatMessage>>,
    private val quoteJumpStack: SnapshotStateList<Pair<Int, Int>>,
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
    private val inputTextState: MutableState<TextFieldValue>,
    private val selectedMessagesState: MutableState<List<ChatMessage>>,
    private val editingMessageState: MutableState<ChatMessage?>,
    private val fullScreenReaderTextState: MutableState<String?>,
    private val fullScreenImageUrlState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        // Selection is matched by id, not by instance, so a changed copy of a selected message
        // still counts as selected.
        val isSelected = selectedMessagesState.value.any { it.id == msg.id }
        val isFirstUnread = msg.id == firstUnreadId
        // Any selected message puts every row into selection mode.
        val isSelectionModeActive = selectedMessagesState.value.isNotEmpty()

        // A reply id not found in the current messages does nothing: no jump entry is pushed and
        // no scroll starts.
        val onQuoteClick = remember(messagesState, quoteJumpStack, msg, coroutineScope, listState) {
            { replyId: String ->
                messagesState.value.indexOfFirst { it.id == replyId }
                    .takeIf { it >= 0 }
                    ?.let { target ->
                        // Remember the current position so the user can jump back from the quoted message
                        quoteJumpStack.add(listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset)
                        coroutineScope.launch { listState.animateScrollToItem(target) }
                    }
                // Explicit Unit makes the lambda return Unit, not the Unit? of the let chain.
                Unit
            }
        }

        // Starting a reply clears any edit in progress, so this action never leaves both set.
        val onReplyClick = remember(replyingToState) { { m: ChatMessage -> replyingToState.value = m; editingMessageState.value = null } }
        val onMessageAction: (String) -> Unit = remember(chatRepository, conversation, msg, userJid) {
            { reaction ->
                chatRepository.toggleReaction(conversation.id, msg.id, reaction, userJid)
                // Sending a reaction also ends selection mode.
                selectedMessagesState.value = emptyList()
            }
        }
        val onToggleSelect: () -> Unit = remember(msg) {
            {
                // A selected message is removed by id, otherwise it is appended. Removing the last
                // one leaves selection mode.
                selectedMessagesState.value =
                    if (selectedMessagesState.value.any { it.id == msg.id }) selectedMessagesState.value.filter { it.id != msg.id }
                    else selectedMessagesState.value + msg
            }
        }
        // A long press replaces any existing selection with just this message.
        val onLongClick: () -> Unit = remember(msg) { { selectedMessagesState.value = listOf(msg) } }
        val onOpenReaderText = remember { { text: String? -> fullScreenReaderTextState.value = text; Unit } }
        val onOpenImage = remember { { url: String? -> fullScreenImageUrlState.value = url; Unit } }
        val onRetry: () -> Unit = remember(chatRepository, conversation, msg) {
            { chatRepository.retryMessage(conversation.id, msg.id) }
        }
        val onSubmitForm: (List<Pair<String, String>>) -> Unit = remember(msg, pendingFormMessageState, chatRepository, conversation, userJid, proxyManager, selectedTopicIdState) {
            { answers ->
                pendingFormMessageState.value = msg
                answers.firstOrNull()?.let { (_, value) -> chatRepository.answerFormChoice(conversation.id, msg.id, value, value) }
            }
        }
        val onSearchMatchChange: (String) -> Unit = remember(isChatSearchOpenState, chatSearchQueryState, currentSearchMatchIndexState) {
            { query ->
                isChatSearchOpenState.value = true
                chatSearchQueryState.value = query
                // A new query restarts match navigation at the first match.
                currentSearchMatchIndexState.value = 0
            }
        }
        val onInputChange = remember(inputTextState) { { v: TextFieldValue -> inputTextState.value = v } }

        ChatMessageItem(
            item = msg, isSelected = isSelected, isSelectionModeActive = isSelectionModeActive,
            isFirstUnread = isFirstUnread, conversation = conversation, currentUserJid = userJid,
            mediaPicker = mediaPicker, theme = theme, allMessages = messagesState.value,
            onQuoteClick = onQuoteClick, onReplyClick = onReplyClick, onMessageAction = onMessageAction,
            onToggleSelect = onToggleSelect, onLongClick = onLongClick, onOpenReaderText = onOpenReaderText,
            onOpenImage = onOpenImage, onRetry = onRetry, onSubmitForm = onSubmitForm,
            onSearchMatchChange = onSearchMatchChange, onInputChange = onInputChange
        )
    }
}
