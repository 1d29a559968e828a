/*
 * Stand-in for the WebRTC Android library (org.webrtc): factory, tracks, sources, EGL and camera
 * capturer, only the members the call code uses. There is no media engine: tracks carry no frames
 * or samples. The camera enumerator lists the device's cameras through CameraManager; its capturer
 * only reports opening and closing to the events handler.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    /**
     * This stub always returns a connection and ignores the configuration, while the library can
     * return null when creation fails.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack()

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack()

    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

open class MediaStreamTrack internal constructor(private val kind: String) {
    fun kind(): String = kind
    fun setEnabled(enable: Boolean): Boolean = true
}

class AudioTrack internal constructor() : MediaStreamTrack("audio")

class VideoTrack internal constructor() : MediaStreamTrack("video") {
    fun addSink(sink: VideoSink) {}
    fun removeSink(sink: VideoSink) {}
}

interface VideoSink

interface CapturerObserver

open class MediaSource internal constructor() {
    fun dispose() {}
}

class AudioSource internal constructor() : MediaSource()

class VideoSource internal constructor() : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

interface EglBase {
    interface Context

    val eglBaseContext: Context

    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String?)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String?)
        fun onCameraOpening(cameraName: String?)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(deviceName: String) =
        cameras.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Unlike the library's capturer, which opens the camera and sends frames to the observer
     * passed to initialize, this one ignores its size and frame rate, never opens the camera and
     * never calls onFirstFrameAvailable; startCapture only reports onCameraOpening with the device
     * name, and stopCapture only reports onCameraClosed.
     */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
            override fun startCapture(width: Int, height: Int, framerate: Int) { eventsHandler?.onCameraOpening(deviceName) }
            override fun stopCapture() { eventsHandler?.onCameraClosed() }
            override fun dispose() {}
        }
}
