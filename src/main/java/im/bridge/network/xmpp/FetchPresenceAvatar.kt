package im.bridge.network.xmpp

/**
 * Fetches the avatar of [presenceFrom].
 */
suspend fun fetchPresenceAvatar(client: XmppClient, presenceFrom: String) {
    // presenceFrom is passed on unchanged; no JID normalization happens in this function.
    client.requestVCard(presenceFrom)
}
