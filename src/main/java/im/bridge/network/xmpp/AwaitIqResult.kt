package im.bridge.network.xmpp

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the completion of a [CompletableDeferred] tracking an IQ request-response cycle.
 */
suspend fun awaitIqResult(deferred: CompletableDeferred<String>): String =
    deferred.await()
