/*
 * Hosts a Vulkan rain renderer in Compose. One VkRainRenderer is built per atlas bitmap and
 * receives mode, cell size and the active flag after each successful composition. It is released
 * on disposal and serves as the surface callback of a SurfaceView that is recreated whenever the
 * renderer instance changes.
 */
package im.bridge.ui

import android.view.SurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Any exception from the reflective lookup or the cast is caught, and the empty string is
 * returned.
 */
fun rainRendererOverride(): String {
    return runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        val get = clazz.getMethod("get", String::class.java, String::class.java)
        get.invoke(null, "debug.bridge.rain", "") as String
    }.getOrDefault("")
}

@Composable
fun VulkanRainSurface(
    modifier: Modifier,
    atlas: ImageBitmap,
    mode: RainMode,
    cellPx: Int,
    active: Boolean,
) {
    // Keyed on atlas, so a new atlas yields a new renderer.
    val renderer = remember(atlas) { VkRainRenderer(atlas.asAndroidBitmap()) }
    SideEffect {
        renderer.mode = mode
        renderer.cellPx = cellPx
        renderer.setActive(active)
    }
    DisposableEffect(renderer) { onDispose { renderer.release() } }
    // A new renderer gets a fresh SurfaceView
    key(renderer) {
        AndroidView(
            modifier = modifier,
            factory = { ctx -> SurfaceView(ctx).also { it.holder.addCallback(renderer) } },
        )
    }
}
