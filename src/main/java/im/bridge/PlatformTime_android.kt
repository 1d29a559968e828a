/*
 * Supplies epoch time and the default zone's UTC offset at an instant.
 */
package im.bridge

import java.util.TimeZone

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun localUtcOffsetMillis(epochMillis: Long): Long = TimeZone.getDefault().getOffset(epochMillis).toLong()
