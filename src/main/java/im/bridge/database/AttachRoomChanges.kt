/*
 * Refreshes group members for each room change the client reports; suspends while that flow runs.
 */
package im.bridge.database

import im.bridge.network.xmpp.XmppClient

suspend fun kotlinx.coroutines.CoroutineScope.attachRoomChanges(
    client: XmppClient,
    repository: ChatRepository
) {
    client.roomChanges.collect(
        collector = RoomChangeCollector(repository),
    )
}
