package im.bridge.app

class BridgeAppItemsContentType(
private val contentType: (Any?) -> Any?,
	private val items: List<Any?>,
) : (Int) -> Any? {
	/**
	 * index must be within items, or IndexOutOfBoundsException is thrown.
	 */
	override fun invoke(index: Int): Any? =
		contentType(items[index])
}
