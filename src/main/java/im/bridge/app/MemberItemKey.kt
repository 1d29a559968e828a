/*
 * Resolves a member row's key by applying the function to items[index].
 */
package im.bridge.app

private class MemberItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        key(items[index])

}
