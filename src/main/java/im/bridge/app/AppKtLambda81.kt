package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.network.xmpp.XmppClient
import im.bridge.ui.ColorThemeConfig

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.flow.StateFlow

/**
 * Captures the conversation list, client, contacts flow and the many change callbacks so
 * conversationListContent can run as a two-argument function.
 */
class AppKtLambda81(val conversations: List<*>, val xmppClient: XmppClient, val onConversationClick: Function1<*, *>, val contacts: StateFlow<*>, val config: ColorThemeConfig, val setting: Int, val isChatReady: String, val setWebViewFinishedLoading: Function0<*>, val onMcpToolCallsChanged: Function0<*>, val onOmemoEnabledChange: Function1<*, *>, val onSystemPromptChange: Function1<*, *>, val onContextMemoryEndAtChange: Function1<*, *>, val onContextMemoryKeepDaysChange: Function1<*, *>, val onProviderAdded: Function1<*, *>, val onProviderUpdated: Function1<*, *>, val onProviderDeleted: Function1<*, *>, val onBrowse: Function0<*>, val useCustomTabInOAuth: Boolean, val onBrowserRedirectURLChange: Function1<*, *>, val onPlatformPickFile: Function1<*, *>, val bluetoothScanTimeoutMs: Int, val imageExpansion: Int, val videoExpansion: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // Most callbacks are Function1 or Function0 with star projections, and three trailing
        // values are Int. A swapped argument would compile without error, so keep the order
        // matched to conversationListContent. The Composer and Int are appended unchanged.
        conversationListContent(conversations, xmppClient, onConversationClick, contacts, config, setting, isChatReady, setWebViewFinishedLoading, onMcpToolCallsChanged, onOmemoEnabledChange, onSystemPromptChange, onContextMemoryEndAtChange, onContextMemoryKeepDaysChange, onProviderAdded, onProviderUpdated, onProviderDeleted, onBrowse, useCustomTabInOAuth, onBrowserRedirectURLChange, onPlatformPickFile, bluetoothScanTimeoutMs, imageExpansion, videoExpansion, p0, p1)
    }
}
