package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.database.ChatConversation
import im.bridge.network.xmpp.XmppClient
import im.bridge.ui.ColorThemeConfig

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.flow.StateFlow

/**
 * Captures the conversation, client, both StateFlows and the menu actions so
 * conversationMenuContent can run as a two-argument function.
 */
class AppKtLambda92(val conversation: ChatConversation, val client: XmppClient, val adminEchoMessageID: StateFlow<*>, val config: ColorThemeConfig, val botNicknames: StateFlow<*>, val allowAdminComment: Boolean, val updateGroupAvatar: Function0<*>, val markAsRead: Function0<*>, val saveDraft: Function0<*>, val clearMessages: Function0<*>, val blockContact: Function0<*>, val exportMessages: Function0<*>, val changeConversationColor: Function0<*>, val textExpansion: Int, val toolCallExpansion: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // The seven menu actions are all Function0, so only their position tells them apart. Keep
        // the order matched to conversationMenuContent.
        conversationMenuContent(conversation, client, adminEchoMessageID, config, botNicknames, allowAdminComment, updateGroupAvatar, markAsRead, saveDraft, clearMessages, blockContact, exportMessages, changeConversationColor, textExpansion, toolCallExpansion, p0, p1)
    }
}
