/*
 * Keeps one process-wide sound manager. initAndroidSoundManager replaces it with one bound to the
 * application context, while getPlatformSoundManager returns the stored one or builds one from
 * AndroidAppContext, throwing if that context is unset.
 */
package im.bridge.sound

import android.content.Context

import im.bridge.AndroidAppContext

private var androidSoundManagerInstance: PlatformSoundManager? = null

fun initAndroidSoundManager(context: Context): PlatformSoundManager {
    val manager = AndroidSoundManager(context.applicationContext)
    androidSoundManagerInstance = manager
    return manager
}

fun getPlatformSoundManager(): PlatformSoundManager {
    val instance = androidSoundManagerInstance
    if (instance != null) return instance
    val appContext = AndroidAppContext.appContext ?: error("AndroidAppContext not initialized")
    val manager = AndroidSoundManager(appContext)
    androidSoundManagerInstance = manager
    return manager
}
