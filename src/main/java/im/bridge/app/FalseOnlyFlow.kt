/*
 * Wraps upstream so each collector sees only false values; nothing runs until collect is called.
 */
package im.bridge.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [upstream] with every `true` value dropped.
 */
class FalseOnlyFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit = upstream.collect(FalseOnlyCollector(collector))
}
