package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/**
 * Requests the vCard of a roster entry.
 */
internal suspend fun ChatRepository.syncRosterVCard(client: XmppClient, cleanJid: String) {
    // Only sends the request. Nothing here waits for or stores a reply.
    client.requestVCard(cleanJid)
}
