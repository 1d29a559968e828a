package im.bridge.app

// Key function used when list items are given no explicit key
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always null, whatever the item, so no item ever carries its own key.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
