/*
 * Checks BridgeLog's in-memory ring and CrashReporter's crash file under Robolectric. The first
 * test overfills the ring, checks how an attached exception is written, and checks clearing. The
 * second seeds a saved crash, reinstalls the reporter and calls the default uncaught-exception
 * handler directly.
 */
package im.bridge

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BridgeLogTest {
    @Test
    fun ringKeepsTheLatestThousandEntriesAndClears() {
        BridgeLog.clearLogs()
        // 1005 entries into a ring of 1000 push out entries 0 to 4, so the first line is entry 5
        // and the last is entry 1004.
        repeat(1005) { BridgeLog.i("Ring", "entry $it") }
        val lines = BridgeLog.getAllLogsText().lines()
        assertEquals(1000, lines.size)
        assertTrue(lines.first().endsWith("[INFO][Ring] entry 5"))
        assertTrue(lines.last().endsWith("[INFO][Ring] entry 1004"))

        BridgeLog.w("Ring", "odd", IllegalStateException("bad state"))
        // The exception is appended as "(SimpleName: message)" after the text.
        assertTrue(BridgeLog.getAllLogsText().lines().last().endsWith("odd (IllegalStateException: bad state)"))

        BridgeLog.clearLogs()
        assertEquals("", BridgeLog.getAllLogsText())
    }

    @Test
    fun crashIsWrittenAndReportedOnTheNextStart() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val saved = File(context.filesDir, "last_crash.txt")
        saved.writeText("time=1 thread=main\njava.lang.IllegalStateException: earlier crash")
        // a new process starts with the reporter not yet installed
        CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(CrashReporter, false)
        // The previous handler is restored in finally so later tests do not inherit the reporter's
        // handler.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            BridgeLog.clearLogs()
            CrashReporter.install(context)
            // On install, the saved report is copied into the log and the file is deleted.
            assertTrue(BridgeLog.getAllLogsText().contains("PREVIOUS APP CRASH detected:\ntime=1 thread=main"))
            assertFalse(saved.exists())

            val worker = Thread({}, "worker-7")
            // Calls the handler directly; the worker thread is never started, and only its name
            // ends up in the report.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(worker, IllegalArgumentException("boom"))
            val report = saved.readText()
            assertTrue(report.contains("thread=worker-7"))
            assertTrue(report.contains("java.lang.IllegalArgumentException: boom"))

            // IO failures on tunnel threads are swallowed, not written as crashes
            saved.delete()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread({}, "Tunnel-3"), java.io.IOException("reset"))
            assertFalse(saved.exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
