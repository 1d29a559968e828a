package im.bridge.network.xmpp

import kotlinx.coroutines.CompletableDeferred

/**
 * Awaits the completion of a [CompletableDeferred] tracking an HTTP upload slot request.
 */
suspend fun awaitUploadSlot(deferred: CompletableDeferred<XmppUploadSlot>): XmppUploadSlot =
    deferred.await()
