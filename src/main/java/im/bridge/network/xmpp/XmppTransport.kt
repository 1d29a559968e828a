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

/**
 * The stanzas [regex] finds in [xml]. Its lazy match ends at the first closing tag of the same name,
 * which closes an inner element when a stanza wraps another of its kind (carbons, archive results);
 * such a match is extended to the closing tag that balances it.
 */
internal fun findStanzas(regex: Regex, xml: String): List<String> {
    val stanzas = ArrayList<String>()
    var match = regex.find(xml)
    while (match != null) {
        val name = match.groupValues[1]
        val start = match.range.first
        var end = match.range.last + 1
        val opening = Regex("<$name(?=[\\s>])[^>]*(?<!/)>")
        val closing = Regex("</$name>")
        while (xml.substring(start, end).let { opening.findAll(it).count() > closing.findAll(it).count() }) {
            end = closing.find(xml, end)?.range?.last?.plus(1) ?: break
        }
        stanzas += xml.substring(start, end)
        match = regex.find(xml, end)
    }
    return stanzas
}
