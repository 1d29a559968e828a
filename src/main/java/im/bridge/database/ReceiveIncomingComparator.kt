/*
 * Orders incoming messages by ascending timestamp; under a stable sort such as sortedWith, ties
 * keep their input order.
 */
package im.bridge.database

import kotlin.comparisons.compareValues

class ReceiveIncomingComparator : Comparator<ChatMessage> {
    override fun compare(
        o1: ChatMessage,
        o2: ChatMessage
    ): Int {
        return compareValues(
            a = o1.timestamp,
            b = o2.timestamp,
        )
    }
}
