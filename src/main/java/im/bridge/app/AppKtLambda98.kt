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
 * Captures everything chatScreenContent needs except the Composer and the Int, so the screen body
 * can be handed over as a two-argument function.
 */
class AppKtLambda98(val conversation: ChatConversation, val repository: ChatRepository, val omemoManager: OmemoManager, val client: XmppClient, val proxyManager: WebProxyManager, val picker: PlatformMediaPicker, val listState: Boolean, val themeConfig: ColorThemeConfig, val text: String, val title: String, val onBack: Function0<Unit>, val onHint: Function0<Unit>, val goBack: Function0<Unit>, val setHint: Int, val seperateChatPanelFromList: Int, val setting: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // Several arguments share a type (two Strings, three Function0, three Int). Keep this
        // order matched to chatScreenContent, with the Composer and Int last.
        chatScreenContent(conversation, repository, omemoManager, client, proxyManager, picker, listState, themeConfig, text, title, onBack, onHint, goBack, setHint, seperateChatPanelFromList, setting, p0, p1)
    }
}
