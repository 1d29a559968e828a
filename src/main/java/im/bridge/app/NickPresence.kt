/*
 * Sends a presence with the new nickname, the fixed value "chat" and the current status text, so
 * the status is kept.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

import im.bridge.network.xmpp.XmppClient

internal suspend fun sendNickPresence(
    xmppClient: XmppClient,
    newNick: String,
    userStatusText: MutableState<String>
) {
    xmppClient.sendPresence(
        "chat",
        userStatusText.value,
        newNick
    )
}
