/*
 * Pairs the PUT URL for an upload with its GET URL.
 */
package im.bridge.network.xmpp

data class XmppUploadSlot(
    val getUrl: String,
    val putUrl: String
)
