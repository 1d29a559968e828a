/*
 * A key function that ignores its argument and always returns null.
 */
package im.bridge.app

private val ContactItemNullKey: (Any?) -> Any? = { null }
