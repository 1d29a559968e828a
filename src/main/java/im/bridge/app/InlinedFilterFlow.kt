package im.bridge.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [upstream] with every `true` value dropped.
 */
class InlinedFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    /**
     * Each collect call collects upstream anew through a fresh filtering collector.
     */
    override suspend fun collect(p1: FlowCollector<Boolean>): Unit = upstream.collect(InlinedFilterCollector(p1))
}
