/*
 * Delivers each room presence to the repository. Failures other than cancellation are logged with
 * their message only and swallowed, so the presence flow keeps being collected, while cancellation
 * is rethrown to stop it.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppMuc

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ChatRepositoryRoomPresenceCollector(
    private val repository: ChatRepository,
) : FlowCollector<XmppMuc.RoomPresence> {
    override suspend fun emit(value: XmppMuc.RoomPresence) {
        try {
            repository.onRoomPresence(value)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            BridgeLog.w("BridgeMuc", "room presence: ${t.message}")
        }
    }
}
