package im.bridge.app

class BridgeAppItemsContentType(
private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * idx must be within items, or IndexOutOfBoundsException is thrown.
	 */
	override fun invoke(it: Int): Any? =
		contentType(items[it])
}
