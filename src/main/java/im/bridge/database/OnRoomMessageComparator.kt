/*
 * Compares room messages by timestamp alone, ascending, so messages with equal timestamps tie.
 */
package im.bridge.database

import kotlin.comparisons.compareValues

class OnRoomMessageComparator : Comparator<ChatMessage> {
    override fun compare(
        o1: ChatMessage,
        o2: ChatMessage
    ): Int {
        return compareValues(
            a = o1.timestamp,
            b = o2.timestamp
        )
    }
}
