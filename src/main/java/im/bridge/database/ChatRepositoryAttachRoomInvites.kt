package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/** Forward MUC invites of this connection to the repository. */
internal suspend fun ChatRepository.attachRoomInvites(client: XmppClient) {
    // Blocks the calling coroutine until the flow ends, so launch it separately.
    client.roomInvites.collect(ChatRepositoryRoomInviteCollector(this))
}
