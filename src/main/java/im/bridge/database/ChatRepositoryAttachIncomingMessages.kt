package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/** Subscribe to incoming XMPP messages for the lifetime of [client]. */
internal suspend fun ChatRepository.attachIncomingMessages(client: XmppClient) {
    // Suspends until the flow completes or the caller is cancelled, so launch it separately.
    client.incomingMessages.collect(XmppMessageCollector(client, this))
}
