package im.bridge.app

import im.bridge.database.ChatMessage

import kotlin.comparisons.compareValues

/**
 * Orders chat messages by timestamp, oldest first.
 */
class MessageTimestampComparator<T> : Comparator<T> {
    override fun compare(p1: T?, p2: T?): Int {
        // Equal timestamps compare as 0, so a stable sort keeps their existing order.
        return compareValues((p1 as ChatMessage).timestamp, (p2 as ChatMessage).timestamp)
    }
}
