package im.bridge.app

import androidx.compose.runtime.Composer

import im.bridge.database.ChatConversation
import im.bridge.database.ChatMessage
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Bundles the message, its conversation, the picker and callbacks so messageBubbleContent can run
 * as a two-argument function.
 */
class AppKtLambda58(val message: ChatMessage, val isGroup: Boolean, val longPressMenuBackdropMs: Boolean, val isPlaying: Boolean, val conversation: ChatConversation, val to: String, val picker: PlatformMediaPicker, val config: ColorThemeConfig, val imagePicker: List<*>, val videoPicker: Function1<*, *>, val audioPicker: Function1<*, *>, val filePicker: Function1<*, *>, val showDialog: Function0<*>, val showLocationPicker: Function0<*>, val contactPicker: Function1<*, *>, val onSendMessage: Function1<*, *>, val onRecordingStateChanged: Function0<*>, val onEmojiSelected: Function1<*, *>, val handleScreenshot: Function1<*, *>, val onMessageAction: Function1<*, *>, val bluetoothScanTimeoutMs: Int, val imageExpansion: Int, val videoExpansion: Int) :
    Function2<Composer?, Int, Unit> {
    override fun invoke(p0: Composer?, p1: Int) {
        // Most callbacks here are Function1 or Function0 with star projections, and the last three
        // values are all Int. A swapped argument would still compile, so keep the order matched to
        // messageBubbleContent. The Composer and Int go last.
        messageBubbleContent(message, isGroup, longPressMenuBackdropMs, isPlaying, conversation, to, picker, config, imagePicker, videoPicker, audioPicker, filePicker, showDialog, showLocationPicker, contactPicker, onSendMessage, onRecordingStateChanged, onEmojiSelected, handleScreenshot, onMessageAction, bluetoothScanTimeoutMs, imageExpansion, videoExpansion, p0, p1)
    }
}
