/*
 * Handles a tapped quick-reply option for one message. Answers on form messages are recorded as
 * form choices. Plain quick replies are both recorded and sent as a new chat message in the
 * selected topic, with outgoing packets handed to the proxy.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.database.ChatRepository
import im.bridge.database.QuickReply
import im.bridge.network.proxy.WebProxyManager

internal class QuickReplyCallback(
    private val msg: ChatMessage,
    private val chatRepository: ChatRepository,
    private val conversation: ChatConversation,
    private val userJid: String,
    private val pendingFormMessage: MutableState<ChatMessage?>,
    private val proxyManager: WebProxyManager?,
    private val selectedTopicId: MutableState<String?>,
) : (QuickReply) -> Unit {
    override fun invoke(qr: QuickReply) {
        if (msg.formData != null) {
            // The "__other__" value only stores the message as pending, so nothing is recorded
            // until whatever watches that state answers.
            if (qr.value == "__other__") {
                pendingFormMessage.value = msg
            } else {
                chatRepository.answerFormChoice(conversation.id, msg.id, qr.label, qr.value)
            }
        } else {
            chatRepository.answerQuickReply(conversation.id, msg.id, qr.value)
            // Sending comes after the answer is recorded. threadId is read at tap time, so the
            // topic selected then is used.
            chatRepository.sendMessage(
                conversation.id,
                qr.value,
                senderJid = userJid,
                onPacketSent = ProxySendCallback(proxyManager),
                threadId = selectedTopicId.value,
            )
        }
    }
}
