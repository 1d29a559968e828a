package im.bridge.network.session

import im.bridge.network.xmpp.XmppClient

/**
 * Owns the process's single XMPP session, shared by the app's screens and the background service.
 */
object BridgeSessionManager {
    val xmppClient: XmppClient by lazy { XmppClient() }
}
