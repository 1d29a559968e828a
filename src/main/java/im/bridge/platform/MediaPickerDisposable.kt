/*
 * Releases any recorder and player held in Compose state once a disposable effect ends; a null
 * state value is skipped, and exceptions from release are caught.
 */
package im.bridge.platform

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class MediaPickerDisposable(
    private val activeRecorder: MutableState<MediaRecorder?>,
    private val activePlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            activeRecorder.value?.release()
            activePlayer.value?.release()
        } catch (e: Exception) {
        }
    }
}
