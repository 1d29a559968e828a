package im.bridge.database

import im.bridge.network.xmpp.XmppClient

/**
 * Collect roster updates from [client] and hand each emitted list to
 * [syncRoster].
 */
suspend fun ChatRepository.collectRosterUpdates(client: XmppClient) {
    // Lists are handled one at a time, in emission order.
    client.roster.collect { contacts ->
        syncRoster(contacts)
    }
}
