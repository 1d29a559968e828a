package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.database.ChatRepository
import im.bridge.database.SettingsRepository
import im.bridge.network.proxy.CarrierState
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ThemeMode

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Captures the whole settings argument list so settingsContent can run as a two-argument function
 * taking only the Composer and the Int.
 */
class AppKtLambda29(val config: ColorThemeConfig, val isDarkTheme: Boolean, val themeMode: ThemeMode, val useCustomBackground: Boolean, val backgroundUri: Long, val fontSizeScale: Boolean, val serverConfig: ServerConnectionConfig, val carrierState: CarrierState, val client: XmppClient, val settingsRepository: SettingsRepository, val repository: ChatRepository, val picker: PlatformMediaPicker, val onConnected: String, val onDisconnected: String, val onConnecting: String, val onConnectionError: Function2<*, *, *>?, val onThemeModeChange: Function1<*, *>, val onBackgroundUriChange: Function1<*, *>, val onFontSizeScaleChange: Function1<*, *>, val onCarrierStateChange: Function0<*>, val onYoutubeVideoIdsChange: Function1<*, *>, val onNotificationSkipKeywordsChange: Function1<*, *>, val onBarkUrlChange: Function1<*, *>, val onShowOfflineHistoryChange: Function1<*, *>, val onYoutubeApiKeyChange: Function0<*>, val onDialogStateChange: Int, val imageExpansion: Int, val videoExpansion: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // Many captured values share a type: three Strings, three Ints, and most callbacks are
        // Function1 with star projections. A misplaced argument here would still compile, so keep
        // this order matched to settingsContent's parameters. The Composer and Int are passed
        // last, unchanged.
        settingsContent(config, isDarkTheme, themeMode, useCustomBackground, backgroundUri, fontSizeScale, serverConfig, carrierState, client, settingsRepository, repository, picker, onConnected, onDisconnected, onConnecting, onConnectionError, onThemeModeChange, onBackgroundUriChange, onFontSizeScaleChange, onCarrierStateChange, onYoutubeVideoIdsChange, onNotificationSkipKeywordsChange, onBarkUrlChange, onShowOfflineHistoryChange, onYoutubeApiKeyChange, onDialogStateChange, imageExpansion, videoExpansion, p0, p1)
    }
}
