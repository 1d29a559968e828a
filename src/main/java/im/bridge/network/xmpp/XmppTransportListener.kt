/*
 * Receives transport connection events and incoming stanzas as raw XML strings.
 */
package im.bridge.network.xmpp

interface XmppTransportListener {
    fun onTransportConnected()
    fun onTransportDisconnected(reason: String? = null)
    fun onStanzaReceived(stanzaXml: String)
}
