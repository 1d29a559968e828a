package im.bridge.app

/**
 * Default selector: every item maps to null, whatever the argument.
 */
object BridgeAppItemsDefault1 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
