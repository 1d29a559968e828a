/*
 * Writes the passed image URL into the shared full-screen image state, which observers read.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

internal class ImageUrlCallback(
    private val fullScreenImageUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(imageUrl: String) {
        fullScreenImageUrl.value = imageUrl
    }
}
