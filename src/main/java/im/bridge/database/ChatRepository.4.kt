package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class ChatRepository {

    private var xmppClient: XmppClient? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Conversations list
    private val _conversations = MutableStateFlow<List<ChatConversation>>(emptyList())

    // Messages per conversation: chatId → StateFlow<List<ChatMessage>>
    private val _messagesByChat = mutableMapOf<String, MutableStateFlow<List<ChatMessage>>>()

    // Serializes outgoing sends so the same message is not sent twice at once.
    private val outboxMutex = kotlinx.coroutines.sync.Mutex()

    // Failed network attempts per message
    private val sendAttempts = mutableMapOf<String, Int>()

    private suspend fun deliverPending(conversationId: String, msgId: String) {
        // Without a client nothing is changed; the message keeps its current status.
        val client = xmppClient ?: return
        outboxMutex.withLock {
            val flow = getOrCreateChatMessages(conversationId)
            // Re-read inside the lock, so a message already delivered by another call is skipped
            // and not sent twice.
            val m = flow.value.firstOrNull { it.id == msgId } ?: return
            // Only act if it's still queued for delivery.
            if (!isRetryable(m)) return
            val contactJid = _conversations.value.firstOrNull { it.id == conversationId }
                ?.contactJid ?: return
            // Only real XMPP addresses are sent to; internal "@bridge" contacts are skipped.
            if (!contactJid.contains("@") || contactJid.endsWith("@bridge")) return
            // Only forward http(s) media URLs; anything else is sent without a media link.
            // A send that throws counts as a failed attempt.
            val mediaUrl = m.mediaUrl.takeIf {
                it?.startsWith("http://") == true || it?.startsWith("https://") == true
            }
            val sent = try {
                client.sendMessage(
                    contactJid, m.body, m.id, mediaUrl,
                    replyToId = m.replyToId, threadId = m.threadId
                )
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not logged and counted as a failed
                // attempt.
                throw e
            } catch (e: Exception) {
                BridgeLog.w("BridgeRepo", "send ${m.id} failed: ${e.message}")
                false
            }
            if (sent) {
                // A success clears the count, so a later retry starts from zero.
                sendAttempts.remove(m.id)
                // Mark the message encrypted only if the client reports it went out encrypted.
                if (client.wasSentEncrypted(m.id)) markEncrypted(conversationId, m.id)
                updateMessageStatus(conversationId, m.id, MessageDeliveryStatus.SENT)
            } else {
                // Attempts are only counted while connected; an offline miss keeps the current count.
                val connected = client.connectionStatus.value == XmppConnectionStatus.CONNECTED
                // Example: two earlier counted misses give 3 while connected, but stay 2 while
                // offline, so offline time never uses up attempts.
                val attempts = if (connected) (sendAttempts[m.id] ?: 0) + 1 else sendAttempts[m.id] ?: 0
                sendAttempts[m.id] = attempts
                val blockReason = client.plaintextBlockReason(m.id)
                // Give up when the peer has no OMEMO, after 5 attempts, or once the message is older
                // than a day; otherwise keep it queued for the next reconnect.
                val tooOld = currentTime() - m.timestamp > 86_400_000L
                // A block reason equal to this exact text fails the message at once, whatever the
                // attempt count or age.
                val retryLater = blockReason != "\u041d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e: \u0443 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430 \u043d\u0435\u0442 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f OMEMO (\u0441\u0442\u0430\u0440\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f Bridge \u0438\u043b\u0438 \u0434\u0440\u0443\u0433\u043e\u0439 \u043a\u043b\u0438\u0435\u043d\u0442). \u0411\u0435\u0437 \u0448\u0438\u0444\u0440\u043e\u0432\u0430\u043d\u0438\u044f Bridge \u043d\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442." &&
                    attempts < 5 && !tooOld
                if (!retryLater) {
                    sendAttempts.remove(m.id)
                    // The block reason, which may be null, is stored as the failure reason.
                    updateMessageStatus(conversationId, m.id, MessageDeliveryStatus.FAILED, blockReason)
                } else {
                    BridgeLog.i(
                        "BridgeRepo",
                        "Message ${m.id} queued (attempt $attempts, online=$connected), will retry on reconnect"
                    )
                }
            }
        }
    }

    /**
     * Re-sends every message that is still waiting for delivery, across all conversations,
     * in sorted order.
     */
    internal suspend fun flushOutbox() {
        // Snapshot of the conversation list, so changes to it during the flush don't affect this
        // pass.
        val pending = _conversations.value.toList().flatMap { conv ->
            getOrCreateChatMessages(conv.id).value
                .filter { isRetryable(it) }
                .map { conv.id to it }
        }
        if (pending.isEmpty()) return
        BridgeLog.i("BridgeRepo", "Outbox: ${pending.size} message(s) waiting for the network, sending")
        // Oldest first, so queued messages go out in the order they were written.
        pending.sortedBy { it.second.timestamp }.forEach { (conversationId, m) ->
            deliverPending(conversationId, m.id)
        }
    }

    /**
     * Explicit user retry of an outgoing message that ended up FAILED. Resets its attempt count,
     * sets it back to SENDING and runs the normal delivery path again.
     */
    fun retryMessage(conversationId: String, messageId: String) {
        val flow = getOrCreateChatMessages(conversationId)
        val msg = flow.value.firstOrNull { it.id == messageId } ?: return
        if (msg.isIncoming) return
        if (msg.status != MessageDeliveryStatus.FAILED) return
        // Clearing the count gives the retry a full set of attempts.
        sendAttempts.remove(messageId)
        updateMessageStatus(conversationId, messageId, MessageDeliveryStatus.SENDING)
        // Delivery runs in the background, so this function returns before the send finishes.
        scope.launch {
            deliverPending(conversationId, messageId)
        }
    }

    // ── Lookup helpers ────────────────────────────────────────────────────────────────────────

    internal fun findChatWithMessage(msgId: String): Pair<String, MutableStateFlow<List<ChatMessage>>>? {
        // First: check chats that have already been loaded
        for ((chatId, flow) in _messagesByChat.entries.toList()) {
            if (flow.value.any { it.id == msgId }) return Pair(chatId, flow)
        }
        // Second: probe unloaded chats by creating/loading their flow
        for (conv in _conversations.value.toList()) {
            // Chats that are already loaded were checked by the first loop.
            if (!_messagesByChat.containsKey(conv.id)) {
                val flow = getOrCreateChatMessages(conv.id)
                if (flow.value.any { it.id == msgId }) return Pair(conv.id, flow)
            }
        }
        return null
    }
}
