package im.bridge.network.xmpp

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the completion of a [CompletableDeferred] for joining/creating a MUC room.
 */
suspend fun awaitRoomPresence(waiter: CompletableDeferred<XmppMuc.RoomPresence>): XmppMuc.RoomPresence =
    waiter.await()
