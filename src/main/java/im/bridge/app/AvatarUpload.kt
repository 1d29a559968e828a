/*
 * Reads the picked file, converts it to avatar JPEG bytes and caches them. It then stores the path
 * in state and settings before publishing. If reading or conversion yields null, the original path
 * is stored and nothing is published. Exceptions are only logged, so state may already be updated
 * when publishing fails.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

import im.bridge.BridgeLog
import im.bridge.database.SettingsRepository
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker

internal suspend fun publishAvatar(
    mediaPicker: PlatformMediaPicker,
    newPath: String,
    settingsRepository: SettingsRepository?,
    xmppClient: XmppClient,
    userAvatarPath: MutableState<String>
) {
    try {
        val fileData = mediaPicker.readFileBytes(newPath)
        val jpegData = fileData?.let { mediaPicker.prepareAvatarJpeg(it) }
        val finalPath = if (jpegData != null) {
            mediaPicker.saveCacheFile(jpegData, "user_avatar.jpg") ?: newPath
        } else {
            newPath
        }
        userAvatarPath.value = finalPath
        settingsRepository?.saveUserAvatarPath(finalPath)
        if (jpegData != null) {
            xmppClient.publishAvatarImage(jpegData)
        }
    } catch (exception: Exception) {
        BridgeLog.e("BridgeAvatar", "Failed to publish avatar: ${exception.message}")
    }
}
