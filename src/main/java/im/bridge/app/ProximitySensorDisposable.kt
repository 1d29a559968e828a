/*
 * Releases the proximity sensor when the Compose disposable effect that returned this result
 * leaves composition.
 */
package im.bridge.app

import androidx.compose.runtime.DisposableEffectResult
import im.bridge.platform.PlatformProximitySensor

class ProximitySensorDisposable(
    private val proximitySensor: PlatformProximitySensor,
) : DisposableEffectResult {
    override fun dispose() {
        proximitySensor.release()
    }
}
