package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/** Rejoin all rooms and flush the outbox every time the connection
 *  reports CONNECTED. */
internal suspend fun ChatRepository.attachConnectionStatus(client: XmppClient) {
    // Never returns while the flow is active, so run it in its own coroutine.
    client.connectionStatus.collect(ChatRepositoryConnectionStatusCollector(this))
}
