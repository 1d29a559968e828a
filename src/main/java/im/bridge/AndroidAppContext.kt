package im.bridge

import android.content.Context

/**
 * Shared Application context holder for JVM helpers on Android.
 */
object AndroidAppContext {
    /**
     * Null until assigned. Volatile so other threads see the assignment.
     */
    @Volatile
    var appContext: Context? = null
}
