package im.bridge.ui

import androidx.compose.runtime.MutableState
import im.bridge.currentTimeMillis
import im.bridge.network.proxy.WebProxyManager

// Runs the proxy while anti-DPI mode is on and tears it down otherwise.
internal fun authScreenAntiDpiSync(proxyManager: WebProxyManager?, isAntiDpiEnabled: MutableState<Boolean>, serverHostInput: MutableState<String>) {
    if (isAntiDpiEnabled.value) {
        if (proxyManager != null) {
            // Each start gets a new "auth_" tag built from the current millisecond time.
            proxyManager.start(serverHostInput.value, "auth_" + currentTimeMillis())
        }
    } else {
        if (proxyManager != null) {
            // With a null manager neither branch does anything.
            proxyManager.destroy()
        }
    }
}
