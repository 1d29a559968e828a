/*
 * Click handler object that starts shareIncomingContent in coroutineScope with the values it was
 * built with.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * As a () -> Unit it can be passed straight to clickable and kept by remember; all eight
 * constructor values are forwarded as they stand.
 */
class BridgeShareLauncher(
    private val coroutineScope: CoroutineScope,
    private val incomingSharedContent: SharedContent,
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val mediaPicker: PlatformMediaPicker,
    private val onClearSharedContent: (() -> Unit)?,
    private val connectionConfig: MutableState<ServerConnectionConfig>,
    private val activeConversation: MutableState<ChatConversation?>,
) : (() -> Unit) {
    override fun invoke() {
        // launch returns at once, so a click does not wait for the sends; each call starts its own
        // coroutine, so two taps send the content twice.
        coroutineScope.launch {
            shareIncomingContent(
                incomingSharedContent,
                chatRepository,
                conversation,
                mediaPicker,
                onClearSharedContent,
                connectionConfig,
                activeConversation,
            )
        }
    }
}
