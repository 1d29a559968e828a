package im.bridge.network.xmpp

/**
 * Emits [message] on the client's shared incoming-message flow.
 */
suspend fun emitIncomingMessage(client: XmppClient, message: XmppIncomingMessage) {
    // This can suspend the caller until the flow accepts the message.
    client._incomingMessages.emit(message)
}
