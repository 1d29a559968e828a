package im.bridge.network.xmpp

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the completion of a [CompletableDeferred] tracking an in-band registration IQ.
 */
suspend fun awaitRegisterResult(deferred: CompletableDeferred<Result<String>>): Result<String> =
    deferred.await()
