/*
 * Writes the given text into the shared full-screen reader state, which observers read.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

internal class ReaderTextCallback(
    private val fullScreenReaderText: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        fullScreenReaderText.value = text
    }
}
