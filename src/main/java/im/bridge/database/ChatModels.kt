/*
 * Declares a compile-time mute constant equal to the largest value a Long can hold.
 */
package im.bridge.database

const val MUTED_FOREVER = Long.MAX_VALUE
