/*
 * Carries out a forward once the user confirms. It sends either the selected messages or a single
 * image to the target conversation through the repository. It then resets the shared dialog,
 * selection, image-source and full-screen-image state.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.MessageDeliveryStatus
import im.bridge.database.MessageType

internal class ForwardConfirmAction(
    private val fwdTargetMsgs: List<ChatMessage>,
    private val fwdImg: String?,
    private val conv: ChatConversation,
    private val userJid: String,
    private val chatRepository: ChatRepository,
    private val showForwardDialog: MutableState<Boolean>,
    private val selectedMessages: MutableState<Set<ChatMessage>>,
    private val forwardingImageSource: MutableState<String?>,
    private val fullScreenImageUrl: MutableState<String?>
) : (() -> Unit) {
    override operator fun invoke() {
        // Messages take precedence: if both messages and an image are present, only the messages
        // go out; if neither is present, nothing is sent but the state below is still reset.
        if (fwdTargetMsgs.isNotEmpty()) {
            fwdTargetMsgs.forEach { targetMsg ->
                chatRepository.forwardMessage(conv.id, targetMsg, userJid)
            }
        } else if (fwdImg != null) {
            // One timestamp serves both the generated id and the message time
            val now = currentTimeMillis()
            // The image is wrapped in a new IMAGE message whose id joins the timestamp and a
            // random 100..999 suffix, for example "fwd_<now>_427".
            val newMsg = ChatMessage(
                id = "fwd_${now}_${(100..999).random()}",
                conversationId = conv.id,
                senderJid = userJid,
                body = "📷 Фотография",
                timestamp = now,
                isIncoming = true,
                status = MessageDeliveryStatus.SENT,
                type = MessageType.IMAGE,
                mediaUrl = fwdImg,
            )
            chatRepository.forwardMessage(conv.id, newMsg, userJid)
        }
        
        // This reset runs on every branch, so the dialog always closes and the next forward starts
        // with nothing selected.
        showForwardDialog.value = false
        selectedMessages.value = emptySet()
        forwardingImageSource.value = null
        fullScreenImageUrl.value = null
    }
}
