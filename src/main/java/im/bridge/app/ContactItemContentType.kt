/*
 * Turns an item content-type function into an index-based lookup over items.
 */
package im.bridge.app

private class ContactItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])

}
