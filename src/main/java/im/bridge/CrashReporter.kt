package im.bridge

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Android-only crash forensics.
 *
 * Java uncaught exceptions bypass [BridgeLog]. Two layers:
 *  1. [install] — default uncaught-exception handler writes the stack + thread name to
 *     filesDir and then passes the exception on to the previous handler. Writing is
 *     synchronous on the crash thread, so it happens before the process dies.
 *  2. App start — dump the saved file via BridgeLog and delete it, so the *next* launch
 *     shows the crash inside the in-app log view.
 *
 * We also log [ActivityManager.getHistoricalProcessExitReasons] (API 30+): it captures
 * native/ANR/OOM deaths the Java handler can't see.
 */
internal object CrashReporter {
    private const val TAG = "BridgeCrash"
    private const val FILE = "last_crash.txt"

    @Volatile
    private var installed = false

    fun install(context: Context) {
        // Repeat calls return early, so the handler never ends up wrapping itself as the previous
        // handler.
        if (installed) return
        installed = true
        val app = context.applicationContext

        // 1) Surface the *previous* process's Java crash, then clear it.
        try {
            val file = File(app.filesDir, FILE)
            if (file.exists()) {
                val text = file.readText()
                // Capped at 8000 chars. The file is deleted after logging, so each crash is
                // reported on one launch only.
                BridgeLog.e(TAG, "PREVIOUS APP CRASH detected:\n${text.take(8000)}")
                file.delete()
            }
        } catch (_: Throwable) {
            // best-effort
        }

        // 2) Surface why the previous process died (covers native crash / ANR / OOM).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // pid 0 matches any process of this package, and at most 4 records are returned.
                val exits = am.getHistoricalProcessExitReasons(app.packageName, 0, 4)
                for (info in exits) {
                    BridgeLog.w(
                        TAG,
                        "Previous process exit: reason=${reasonName(info.reason)} " +
                            "status=${info.status} importance=${info.importance} " +
                            "desc=${info.description} at=${info.timestamp}",
                    )
                    // For native crashes / ANRs the trace stream holds the detail.
                    if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
                        info.reason == ApplicationExitInfo.REASON_ANR
                    ) {
                        try {
                            // The trace stream can be null, and use closes the reader even if
                            // reading fails.
                            info.traceInputStream?.bufferedReader()?.use { r ->
                                BridgeLog.w(TAG, "Exit trace:\n${r.readText().take(6000)}")
                            }
                        } catch (_: Throwable) {
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }

        // 3) Install our handler. IO failures on net-worker threads ("Tunnel-*",
        //    "AntiDpiTunnel*") are logged and swallowed instead of being treated as fatal.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Captures app rather than the passed context.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val netWorkerIo = throwable is IOException &&
                (thread.name.startsWith("Tunnel-") || thread.name.startsWith("AntiDpiTunnel"))
            if (netWorkerIo) {
                BridgeLog.w(TAG, "Swallowed IO error in ${thread.name}: ${throwable.message}")
                // Returning without forwarding means the previous handler never sees this
                // throwable, so it is not passed on as a crash. Only that thread ends.
                return@setDefaultUncaughtExceptionHandler
            }
            try {
                val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                // Each crash overwrites the file, so only the latest one survives to the next
                // launch.
                File(app.filesDir, FILE)
                    .writeText("time=${System.currentTimeMillis()} thread=${thread.name}\n$stack")
            } catch (_: Throwable) {
                // best-effort
            }
            // Forwarding lets the prior handler, normally the platform's, end the process. If
            // there is none, nothing more happens.
            previous?.uncaughtException(thread, throwable)
        }

        BridgeLog.i(TAG, "CrashReporter installed")
    }

    private fun reasonName(reason: Int): String {
        // ApplicationExitInfo only exists from API 30.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "n/a"
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
            ApplicationExitInfo.REASON_OTHER -> "OTHER"
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            else -> "UNKNOWN($reason)"
        }
    }
}
