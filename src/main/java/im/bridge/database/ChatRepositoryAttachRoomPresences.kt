/*
 * Feeds each room presence from the client into the repository.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppClient

internal suspend fun ChatRepository.attachRoomPresences(client: XmppClient) {
    client.roomPresences.collect(ChatRepositoryRoomPresenceCollector(this))
}
