/*
 * Holds the text and URIs shared into the app; either may be absent.
 */
package im.bridge.platform

data class SharedContent(
    val text: String? = null,
    val uris: List<String> = emptyList(),
)
