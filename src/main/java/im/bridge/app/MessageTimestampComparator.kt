package im.bridge.app

import im.bridge.database.ChatMessage

import kotlin.comparisons.compareValues

/**
 * Orders chat messages by timestamp, oldest first.
 */
class MessageTimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Equal timestamps compare as 0, so a stable sort keeps their existing order.
        return compareValues(a.timestamp, b.timestamp)
    }
}
