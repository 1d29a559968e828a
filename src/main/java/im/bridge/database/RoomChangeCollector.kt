/*
 * Refreshes the member list of the room that each emitted string names. Ordinary failures are
 * logged and swallowed, so one bad refresh does not end the collection.
 */
package im.bridge.database

import im.bridge.BridgeLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

class RoomChangeCollector(
    private val repository: ChatRepository
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        try {
            repository.refreshGroupMembers(value)
        } catch (e: CancellationException) {
            // Cancellation must propagate; other failures are only logged.
            throw e
        } catch (e: Exception) {
            // Only the exception message is logged, not the stack trace.
            BridgeLog.w("BridgeMuc", "room change: ${e.message}")
        }
    }
}
