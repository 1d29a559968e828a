/*
 * A content-type function that returns null for every item, so all items share a single type.
 */
package im.bridge.app

private val ChatRoomNullContentType: (Any?) -> Any? = { null }
