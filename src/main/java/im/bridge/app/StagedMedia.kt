package im.bridge.app

import im.bridge.database.MessageType

/**
 * A staged but not-yet-sent attachment.
 *
 * @param body text caption the user typed alongside the attachment (may be blank).
 * @param type message type of the attachment.
 * @param uri raw source URI string.
 * @param size byte size of the attachment.
 */
data class StagedMedia(
    val body: String,
    val type: MessageType,
    val uri: String,
    val size: Long
)
