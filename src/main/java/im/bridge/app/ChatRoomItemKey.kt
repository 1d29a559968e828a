/*
 * Turns a function that gives an item's key into a lookup by index over a fixed list.
 */
package im.bridge.app

private class ChatRoomItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
