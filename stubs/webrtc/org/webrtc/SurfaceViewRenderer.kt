/*
 * Stand-in for the WebRTC Android library's video view (org.webrtc.SurfaceViewRenderer and
 * RendererCommon), only the members the call screen uses. It is a plain SurfaceView: with no media
 * engine there are no frames to draw.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}

class RendererCommon {
    interface RendererEvents

    enum class ScalingType { SCALE_ASPECT_FILL }
}
