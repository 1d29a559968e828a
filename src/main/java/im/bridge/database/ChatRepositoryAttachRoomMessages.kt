package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/** Forward live MUC messages of this connection to the repository. */
internal suspend fun ChatRepository.attachRoomMessages(client: XmppClient) {
    // Suspends for the life of the flow, so give it its own coroutine.
    client.roomMessages.collect(ChatRepositoryGroupMessageCollector(this))
}
