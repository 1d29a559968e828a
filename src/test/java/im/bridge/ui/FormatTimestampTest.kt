/*
 * Pins the default zone to GMT+05:00 and checks formatTimestamp on both sides of local midnight.
 * One minute after gives only the time. One minute before gives the date as dd.MM.yyyy followed by
 * the time.
 */
package im.bridge.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTimestampTest {
    /** Today is the local day, not the UTC one: a minute either side of local midnight. */
    @Test
    fun todayShowsTheTimeAndEarlierDaysTheDate() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        try {
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            assertEquals("00:01", formatTimestamp(midnight + 60_000))
            assertEquals(SimpleDateFormat("dd.MM.yyyy").format(midnight - 60_000) + " 23:59", formatTimestamp(midnight - 60_000))
        } finally {
            // Restored even on failure, because the JVM default zone is shared with other tests.
            TimeZone.setDefault(saved)
        }
    }
}
