/*
 * Sends the app's debug, info, warning and error log entries straight to android.util.Log, one
 * call per entry. Warnings and errors may carry a throwable, which defaults to null.
 */
package im.bridge

import android.util.Log

/**
 * Platform sink behind [BridgeLog]: forwards each entry to android.util.Log.
 */
object PlatformLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
