/*
 * Shows WebRTC video in Compose and gives each composition one Android call manager. The renderer
 * hosts a SurfaceViewRenderer that uses the holder's shared EGL base and records its attached
 * track in the view's tag, so updates and release detach the right track.
 * rememberPlatformWebRtcCallManager registers its manager in the holder and ends the call on
 * disposal.
 */
package im.bridge.webrtc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebRtcVideoRenderer(
    videoTrack: Any?,
    mirror: Boolean,
    overlay: Boolean,
    modifier: Modifier
) {
    // Null, or any value that is not an org.webrtc.VideoTrack, takes the placeholder branch.
    val track = videoTrack as? org.webrtc.VideoTrack
    if (track != null) {
        AndroidView(
            factory = { ctx ->
                val view = org.webrtc.SurfaceViewRenderer(ctx)
                view.init(AndroidWebRtcCallManagerHolder.getOrCreateEglBase().eglBaseContext, null)
                view.setScalingType(org.webrtc.RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                view.setEnableHardwareScaler(true)
                view.setMirror(mirror)
                view.setZOrderMediaOverlay(overlay)
                track.addSink(view)
                // The view's tag holds the track it is currently attached to.
                view.tag = track
                view
            },
            modifier = modifier,
            onRelease = { view: org.webrtc.SurfaceViewRenderer ->
                val attachedTrack = (view.tag as? org.webrtc.VideoTrack) ?: track
                attachedTrack.removeSink(view)
                view.release()
            },
            update = { view: org.webrtc.SurfaceViewRenderer ->
                view.setMirror(mirror)
                val attachedTrack = (view.tag as? org.webrtc.VideoTrack)
                if (attachedTrack != track) {
                    // When a new track is passed, the old sink is removed first so the view is
                    // never fed by two tracks at once.
                    attachedTrack?.removeSink(view)
                    track.addSink(view)
                    view.tag = track
                }
            }
        )
    } else {
        Box(modifier = modifier.fillMaxSize().background(Color(0xFF1E2428)))
    }
}

@Composable
fun rememberPlatformWebRtcCallManager(): WebRtcCallManager {
    val context = LocalContext.current
    // remember builds and registers the manager only once, not on each recomposition.
    val manager = remember {
        AndroidWebRtcCallManager(context).also {
            AndroidWebRtcCallManagerHolder.activeCallManager = it
        }
    }
    DisposableEffect(Unit) {
        onDispose {
            manager.endCall()
            // The holder is cleared only if it still points to this manager, since a later manager
            // may have replaced it.
            if (AndroidWebRtcCallManagerHolder.activeCallManager === manager) {
                AndroidWebRtcCallManagerHolder.activeCallManager = null
            }
        }
    }
    return manager
}
