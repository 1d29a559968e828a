package im.bridge.network.xmpp

import im.bridge.crypto.omemo.OmemoIqSender

/**
 * Bridges [XmppClient] to the OMEMO layer's [OmemoIqSender].
 */
class StanzaIqSender(private val client: XmppClient) : OmemoIqSender {
    /**
     * The pair's first and second go to sendIqAwait in that order.
     */
    override suspend fun sendIq(request: Pair<String, String>): String? =
        client.sendIqAwait(request.first, request.second)
}
