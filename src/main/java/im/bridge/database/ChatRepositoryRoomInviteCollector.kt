/*
 * Hands each room invite to the repository. An exception is logged under the BridgeMuc tag and
 * skipped, so later invites keep flowing, while cancellation is rethrown.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppMuc

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ChatRepositoryRoomInviteCollector(
    private val repository: ChatRepository,
) : FlowCollector<XmppMuc.Invite> {
    override suspend fun emit(value: XmppMuc.Invite) {
        try {
            repository.onRoomInvite(value)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            BridgeLog.w("BridgeMuc", "room invite: ${t.message}")
        }
    }
}
