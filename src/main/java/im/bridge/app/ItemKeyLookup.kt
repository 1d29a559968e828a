package im.bridge.app

// Maps a list index to the key of the item at that index
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must lie within items, and key must never return null.
     */
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
