/*
 * Adapts a function that gives an item's content type into a lookup by index over a fixed list.
 */
package im.bridge.app

private class ChatRoomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
