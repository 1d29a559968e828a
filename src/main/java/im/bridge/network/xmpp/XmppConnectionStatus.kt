/*
 * Lifecycle states of the XMPP connection, of which isConnected accepts only CONNECTED.
 */
package im.bridge.network.xmpp

// ── Connection Status ────────────────────────────────────────────────────────

enum class XmppConnectionStatus {
    DISCONNECTED, CONNECTING, AUTHENTICATING, CONNECTED, ERROR
}
