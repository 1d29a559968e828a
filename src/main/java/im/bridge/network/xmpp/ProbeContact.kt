package im.bridge.network.xmpp

/**
 * Sends a presence probe to [contact].
 */
suspend fun probeContact(client: XmppClient, contact: XmppContact) {
    // Only the contact's jid is used; other contact fields are ignored here.
    client.probePresence(contact.jid)
}
