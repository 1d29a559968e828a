/*
 * Keeps one process-wide EglBase and PeerConnectionFactory, created on first request and shared by
 * calls, plus a volatile reference to the current call manager. getOrCreateFactory builds the
 * EglBase first, because the video encoder and decoder factories take its context, and runs
 * PeerConnectionFactory.initialize before building the factory. releaseAll disposes the factory
 * before releasing the EglBase and clears both fields, so the next request creates them again. All
 * three methods synchronize on this object, so creation and release cannot interleave.
 */
package im.bridge.webrtc

import android.content.Context
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory

/**
 * Общие для звонков EglBase и PeerConnectionFactory, создаются лениво,
 * и ссылка на менеджер текущего звонка.
 */
object AndroidWebRtcCallManagerHolder {

    @Volatile
    private var eglBaseInstance: EglBase? = null

    @Volatile
    private var factoryInstance: PeerConnectionFactory? = null

    /**
     * Менеджер текущего звонка, если он есть.
     */
    @Volatile
    var activeCallManager: AndroidWebRtcCallManager? = null

    @Synchronized
    fun getOrCreateEglBase(): EglBase {
        if (eglBaseInstance != null) return eglBaseInstance!!
        eglBaseInstance = EglBase.create()
        return eglBaseInstance!!
    }

    @Synchronized
    fun getOrCreateFactory(context: Context): PeerConnectionFactory {
        // A later call returns the stored factory at once, so initialize runs only once per
        // created factory; after releaseAll it runs again.
        if (factoryInstance != null) return factoryInstance!!

        val eglBase = getOrCreateEglBase()
        val options = PeerConnectionFactory.InitializationOptions
            .builder(context.applicationContext)
            .setEnableInternalTracer(false)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)

        val factory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(eglBase.eglBaseContext)
            )
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
            )
            .createPeerConnectionFactory()

        factoryInstance = factory
        return factoryInstance!!
    }

    @Synchronized
    fun releaseAll() {
        // Each release has its own try, so a failing dispose still lets the EglBase be released,
        // and finally nulls both fields whatever happens.
        try {
            factoryInstance?.dispose()
        } catch (_: Exception) {
        } finally {
            factoryInstance = null
        }
        try {
            eglBaseInstance?.release()
        } catch (_: Exception) {
        } finally {
            eglBaseInstance = null
        }
    }
}
