package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.database.ChatConversation
import im.bridge.database.MessageDeliveryStatus
import im.bridge.ui.ColorThemeConfig

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Captures one conversation row's values and callbacks so conversationRowContent can run as a
 * two-argument function.
 */
class AppKtLambda71(val conversation: ChatConversation, val selected: Boolean, val highlighted: Boolean, val setting: MessageDeliveryStatus, val isPlaying: String, val isRecording: String, val config: ColorThemeConfig, val longPressMenuBackdropMs: Function0<*>, val phoneticReading: Function0<*>, val loadMonospaceTypeface: Function0<*>, val agentContactMonitor: Function0<*>, val isCollapsed: Boolean, val pauseRecording: Function0<*>, val resumeRecording: Function0<*>, val cancelRecording: Function0<*>, val bluetoothScanTimeoutMs: Int, val imageExpansion: Int, val videoExpansion: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // The Boolean, String, Int and Function0 arguments repeat types, so only position tells
        // them apart. Keep the order matched to conversationRowContent, with the Composer and Int
        // last.
        conversationRowContent(conversation, selected, highlighted, setting, isPlaying, isRecording, config, longPressMenuBackdropMs, phoneticReading, loadMonospaceTypeface, agentContactMonitor, isCollapsed, pauseRecording, resumeRecording, cancelRecording, bluetoothScanTimeoutMs, imageExpansion, videoExpansion, p0, p1)
    }
}
