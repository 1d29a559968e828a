package im.bridge.app

/**
 * Default selector: every item maps to null, whatever the argument.
 */
object BridgeAppItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
