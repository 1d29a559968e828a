/*
 * Orders outbox pairs by their message's timestamp, oldest first; the first value of each pair is
 * ignored.
 */
package im.bridge.database

import kotlin.comparisons.compareValues

class FlushOutboxComparator : Comparator<Pair<*, ChatMessage>> {
    override fun compare(
        o1: Pair<*, ChatMessage>,
        o2: Pair<*, ChatMessage>
    ): Int {
        return compareValues(
            a = o1.second.timestamp,
            b = o2.second.timestamp,
        )
    }
}
