package im.bridge.network.xmpp

import kotlinx.coroutines.flow.StateFlow

interface XmppTransport {
    /**
     * Byte totals are StateFlows, so a new collector gets the latest count at once.
     */
    val bytesUp: StateFlow<Long>
    val bytesDown: StateFlow<Long>

    suspend fun connect(host: String, port: Int, domain: String)
    fun disconnect()
    val isConnected: Boolean
    /**
     * The Boolean result tells the caller whether the stanza was sent.
     */
    suspend fun sendStanza(xml: String): Boolean
    fun setListener(listener: XmppTransportListener)
    fun startPolling()

    // Download the file at the given URL
    suspend fun downloadFile(url: String): ByteArray?

    // Restart the XMPP stream
    suspend fun restartStream(domain: String)

    // Upload bytes to the given URL and return whether it succeeded
    suspend fun uploadFile(url: String, bytes: ByteArray, contentType: String): Boolean
}
