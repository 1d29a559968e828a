/*
 * Gives a composable an Android proximity sensor that is kept across recompositions for the same
 * application context and released when the composable leaves or the sensor is replaced.
 */
package im.bridge.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberPlatformProximitySensor(): PlatformProximitySensor {
    val context = LocalContext.current.applicationContext
    val sensor = remember(context) { AndroidProximitySensor(context) }
    DisposableEffect(sensor) {
        onDispose { sensor.release() }
    }
    return sensor
}
