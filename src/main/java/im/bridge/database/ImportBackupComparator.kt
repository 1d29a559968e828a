/*
 * Orders imported backup messages by timestamp, oldest first; equal timestamps compare as zero.
 */
package im.bridge.database

import kotlin.comparisons.compareValues

class ImportBackupComparator : Comparator<ChatMessage> {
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
