package im.bridge.network.xmpp

import im.bridge.database.ChatForm
import im.bridge.database.QuickReply

/**
 * Only id, fromJid, body and timestamp must be given; every other field defaults to null, false or
 * empty. Data-class equality compares every field, so two copies that differ only in one flag are
 * unequal.
 */
data class XmppIncomingMessage(
    val id: String,
    val fromJid: String,
    val body: String,
    val receiptRequested: Boolean = false,
    val timestamp: Long,
    val oobUrl: String? = null,
    val attachmentBase64: String? = null,
    val attachmentType: String? = null,
    val attachmentName: String? = null,
    val replaceId: String? = null,
    val replyToId: String? = null,
    val quotedBody: String? = null,
    val encrypted: Boolean = false,
    /** Quick-reply options (button suggestions). Empty by default. */
    val quickReplies: List<QuickReply> = emptyList(),
    /** Form attached to this message, if any. */
    val form: ChatForm? = null,
    /** True if this message carried formatting markup over its plain body. */
    val hadMarkup: Boolean = false,
    /** Thread id, if the message carried one. */
    val threadId: String? = null,
    /** Server-emitted system message. */
    val isSystemMessage: Boolean = false,
    /**
     * Sent-carbon target JID: set when the message is one we sent from
     * another device and the server mirrored it back.
     */
    val ownCarbonTo: String? = null
)
