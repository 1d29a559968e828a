package im.bridge.app

class BridgeAppItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
