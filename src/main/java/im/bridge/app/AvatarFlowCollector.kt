/*
 * Takes pairs of entity JID and avatar value and adopts the first avatar seen for the local user
 * while no avatar path is set. Inline image data loses any header up to the first comma and all
 * whitespace, is Base64-decoded and cached as a file. The path is then written to the shared state
 * and, when a repository is given, to settings.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

import im.bridge.database.isInlineImageData
import im.bridge.database.SettingsRepository
import im.bridge.platform.PlatformMediaPicker

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.flow.FlowCollector

internal class AvatarFlowCollector(
    private val myCleanJid: String,
    private val mediaPicker: PlatformMediaPicker,
    private val settingsRepository: SettingsRepository?,
    private val userAvatarPath: MutableState<String>
) : FlowCollector<Pair<String, String>> {
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun emit(
        value: Pair<String, String>
    ) {
        val entityJid = value.first
        val avatarValue = value.second
        // Normalised as " User@Host " to "user@host"; myCleanJid is compared as is, so it must
        // already have this form or no pair matches.
        val cleanId = entityJid.trim().lowercase()
        if (cleanId == myCleanJid) {
            // Once a path is set, later emissions for the user change nothing.
            if (userAvatarPath.value
                    .isBlank()
            ) {
                var resolvedPath = avatarValue
                if (isInlineImageData(avatarValue)) {
                    try {
                        val base64ClearData = if (avatarValue.contains(",")) {
                            avatarValue.substringAfter(",")
                        } else {
                            avatarValue
                        }
                            .filterNot(Char::isWhitespace)
                        val decoded = Base64.Default.decode(base64ClearData)
                        // If caching returns null, the raw value becomes the path.
                        resolvedPath = mediaPicker.saveCacheFile(decoded, "user_avatar.jpg") ?: avatarValue
                    } catch (ignored: Exception) {
                        // Undecodable data: keep the original value
                    }
                }
                userAvatarPath.value = resolvedPath
                settingsRepository?.saveUserAvatarPath(resolvedPath)
            }
        }
    }

}
