package im.bridge.app

import im.bridge.network.xmpp.XmppClient

// ── Add a contact by its cleaned JID ───
internal suspend fun addContactFromDialog(xmppClient: XmppClient, cleanJid: String, name: String) {
    // Does no cleaning or validation. The caller must pass an already cleaned JID.
    xmppClient.addContact(cleanJid, name)
}
