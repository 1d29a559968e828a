/*
 * On each CONNECTED status, rejoins all rooms and then flushes the outbox, and ignores other
 * statuses. Each step has its own guard, so a failed rejoin still lets the outbox flush.
 */
package im.bridge.database

import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppConnectionStatus

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class ChatRepositoryConnectionStatusCollector(
    private val repository: ChatRepository,
) : FlowCollector<XmppConnectionStatus> {
    override suspend fun emit(value: XmppConnectionStatus) {
        if (value != XmppConnectionStatus.CONNECTED) return
        try {
            repository.joinAllRooms()
        } catch (t: CancellationException) {
            // Cancellation is rethrown so it ends collection rather than being logged.
            throw t
        } catch (t: Exception) {
            BridgeLog.w("BridgeRepo", "joinAllRooms failed: ${t.message}")
        }
        try {
            repository.flushOutbox()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            BridgeLog.w("BridgeRepo", "flushOutbox failed: ${t.message}")
        }
    }
}
