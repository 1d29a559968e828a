package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.crypto.OmemoManager
import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.WebProxyManager
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Holds everything chatPanelContent needs except the Composer and the Int, so the panel body can
 * be handed over as a two-argument function.
 */
class AppKtLambda103(val conversation: ChatConversation, val repository: ChatRepository, val omemoManager: OmemoManager, val client: XmppClient, val proxyManager: WebProxyManager, val picker: PlatformMediaPicker, val snapshotChatPanelState: Boolean, val themeConfig: ColorThemeConfig, val listState: String, val text: String, val onBack: Function0<Unit>, val onHint: Function0<Unit>, val goBack: Function0<Unit>, val setHint: Int, val seperateChatPanelFromList: Int, val setting: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // Several captured values share a type, so swapping two in this call would still compile.
        // Keep the order matched to chatPanelContent's parameters.
        chatPanelContent(conversation, repository, omemoManager, client, proxyManager, picker, snapshotChatPanelState, themeConfig, listState, text, onBack, onHint, goBack, setHint, seperateChatPanelFromList, setting, p0, p1)
    }
}
