/*
 * After an OMEMO decrypt failure, asks the service to heal the session with the sender and, when
 * it yields a KeyTransport element, sends that element back to the sender in a chat message.
 */
package im.bridge.network.xmpp

import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.crypto.omemo.OmemoService

/**
 * Performs self-healing + KeyTransport reply send after a decrypt failure.
 */
suspend fun healAndSendKeyTransport(
    service: OmemoService,
    from: String,
    result: OmemoService.DecryptResult.Failed,
    client: XmppClient
) {
    // A null result means there is nothing to send.
    val keyTransport = service.selfHealAndBuildKeyTransport(
        from,
        result.sid,
        result.missingOwnKey,
        result.sessionMismatch
    )
    if (keyTransport != null) {
        val healId = "omemo_heal_${currentTimeMillis()}"
        // The store hint asks the server to keep this bodiless message.
        val stanza = "<message to='$from' id='$healId' type='chat'>$keyTransport<store xmlns='urn:xmpp:hints'/></message>"
        BridgeLog.i("BridgeOmemo", "Sending self-heal KeyTransport $healId to $from")
        client.transport.sendStanza(stanza)
    }
}
