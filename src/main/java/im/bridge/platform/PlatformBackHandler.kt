package im.bridge.platform

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * System back goes to onBack while enabled and this is composed.
 */
@Composable
fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
