package im.bridge.app

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.database.MessageType
import im.bridge.network.proxy.WebProxyManager
import im.bridge.platform.PlatformMediaPicker

import kotlin.jvm.functions.Function5

import androidx.compose.runtime.MutableState

/**
 * Captures the picker, repository, conversation, text, manager and state so handlePickedMedia
 * receives them ahead of the five callback arguments.
 */
class AppKtLambda100(val picker: PlatformMediaPicker, val repository: ChatRepository, val conversation: ChatConversation?, val text: String, val manager: WebProxyManager, val state: MutableState<*>) :
    Function5<String, MessageType, String, Long, String, Unit> {
    /**
     * The five arguments are appended last, in the order they arrive.
     */
    override fun invoke(p0: String, p1: MessageType, p2: String, p3: Long, p4: String) {
        handlePickedMedia(picker, repository, conversation, text, manager, state, p0, p1, p2, p3, p4)
    }
}
