package im.bridge.network.xmpp

/** Returns true if the connection status is [XmppConnectionStatus.CONNECTED]. */
fun isConnected(status: XmppConnectionStatus): Boolean =
    status == XmppConnectionStatus.CONNECTED
