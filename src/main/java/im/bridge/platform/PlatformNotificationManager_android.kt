/*
 * Keeps one process-wide notification manager, set by initAndroidNotificationManager and handed
 * out by the lookups below; before it is set, each lookup returns a new manager that does nothing.
 */
package im.bridge.platform

import android.content.Context

private var androidNotificationManagerInstance: PlatformNotificationManager? = null

/**
 * Each call replaces the stored instance, so later lookups return the newest one.
 */
fun initAndroidNotificationManager(context: Context): PlatformNotificationManager {
    // The application context keeps the manager from holding on to an Activity.
    val instance = AndroidNotificationManager(context.applicationContext)
    androidNotificationManagerInstance = instance
    return instance
}

fun getPlatformNotificationManager(): PlatformNotificationManager =
    androidNotificationManagerInstance ?: object : PlatformNotificationManager {
        override fun showMessageNotification(id: Int, title: String, body: String, conversationId: String?) {}
        override fun showCallNotification(id: Int, callerName: String, isVideo: Boolean) {}
        override fun cancelNotification(id: Int) {}
    }

/** The name its users import; the same as getPlatformNotificationManager(). */
@get:JvmName("platformNotificationManager")
val platformNotificationManager: PlatformNotificationManager get() = getPlatformNotificationManager()
