/*
 * Passes each live room message to the repository. Any exception is logged and dropped, so one bad
 * message does not end collection of the flow, while cancellation is rethrown.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppMuc

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ChatRepositoryGroupMessageCollector(
    private val repository: ChatRepository,
) : FlowCollector<XmppMuc.GroupMessage> {
    override suspend fun emit(value: XmppMuc.GroupMessage) {
        try {
            repository.onRoomMessage(value)
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            BridgeLog.w("BridgeMuc", "room message: ${t.message}")
        }
    }
}
