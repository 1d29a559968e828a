/*
 * Reports whether a count is greater than one, so one and zero give false.
 */
package im.bridge.app

internal fun chatRoomCountAboveOne(count: Int): Boolean {
    return count > 1
}
