/*
 * Sorts search results by their message's timestamp with the arguments swapped, so a timestamp of
 * 200 sorts before 100.
 */
package im.bridge.database

import kotlin.comparisons.compareValues

class SearchAllMessagesComparator : Comparator<SearchMessageResult> {
    override fun compare(
        o1: SearchMessageResult,
        o2: SearchMessageResult
    ): Int {
        // Newest first.
        return compareValues(
            a = o2.message.timestamp,
            b = o1.message.timestamp
        )
    }
}
