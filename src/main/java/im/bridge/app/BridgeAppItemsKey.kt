package im.bridge.app

class BridgeAppItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * idx must be within items, or IndexOutOfBoundsException is thrown.
     */
    override fun invoke(it: Int): Any? = key(items[it])
}
