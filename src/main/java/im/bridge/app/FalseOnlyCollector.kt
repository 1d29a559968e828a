package im.bridge.app

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes only `false` values on to [collector].
 */
class FalseOnlyCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Drops `true` emissions, so downstream only ever receives `false`.
        if (!value) {
            collector.emit(value)
        }
    }
}
