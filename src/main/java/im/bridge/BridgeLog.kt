package im.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * KMP-wide logging utility (works on JVM and Android).
 *
 * Keeps recent log messages in a fixed-size in-memory ring buffer and exposes them via
 * [StateFlow] so the UI (Logs Dialog) can react to updates without polling. The flow is
 * only refreshed while it has subscribers, at most once every 300 ms.
 */
object BridgeLog {
    private const val CAPACITY = 1000

    private val ring = arrayOfNulls<String>(CAPACITY)

    // Number of entries ever written since the last clear.
    private var total = 0L

    private val _recentLogs = MutableStateFlow<List<String>>(emptyList())

    /**
     * Reactive state flow of the latest 1000 logs.
     */
    val recentLogs: StateFlow<List<String>> = _recentLogs.asStateFlow()

    // Bumped on every append/clear so the refresher knows a new snapshot is needed.
    private val dirty = MutableStateFlow(0L)

    init {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            _recentLogs.subscriptionCount
                .map { it > 0 }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (!active) return@collectLatest
                    // StateFlow conflates, so bumps made during the delay collapse into one
                    // snapshot. That gives at most one refresh per 300 ms, and the last bump still
                    // gets published.
                    dirty.collect {
                        _recentLogs.value = snapshot()
                        delay(300L)
                    }
                }
        }
    }

    /**
     * Returns the buffered entries from oldest to newest.
     */
    @Synchronized
    private fun snapshot(): List<String> {
        // Read total once so count and every index come from the same value.
        val written = total
        val count = if (written < CAPACITY) written.toInt() else CAPACITY
        val list = ArrayList<String>(count)
        for (i in 0 until count) {
            // With total = 1005: count = 1000, slots run from 1005 % 1000 = 5 (oldest) to 1004 %
            // 1000 = 4 (newest).
            ring[((written - count + i) % CAPACITY).toInt()]?.let { list.add(it) }
        }
        return list
    }

    @Synchronized
    private fun append(tag: String, level: String, message: String) {
        val logEntry = "[${currentTimeMillis()}][$level][$tag] $message"
        val written = total
        // Once 1000 entries exist, this overwrites the oldest slot.
        ring[(written % CAPACITY).toInt()] = logEntry
        total = written + 1L
        // Only picked up while recentLogs has subscribers; otherwise the value just waits.
        dirty.value = total
    }

    /**
     * Combines all logs in the in-memory buffer into a single newline-separated string.
     */
    fun getAllLogsText(): String {
        return snapshot().joinToString("\n")
    }

    fun d(tag: String, message: String) {
        PlatformLogger.d(tag, message)
        append(tag, "DEBUG", message)
    }

    fun i(tag: String, message: String) {
        PlatformLogger.i(tag, message)
        append(tag, "INFO", message)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        PlatformLogger.w(tag, message, throwable)
        // Only the throwable's class and message are kept here; the stack goes to PlatformLogger
        // alone.
        append(tag, "WARN", message + (throwable?.let { " (${it::class.simpleName}: ${it.message})" } ?: ""))
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        PlatformLogger.e(tag, message, throwable)
        append(tag, "ERROR", message + (throwable?.let { " (${it::class.simpleName}: ${it.message})" } ?: ""))
    }

    /**
     * Clears all recent logs from buffer and UI state.
     */
    @Synchronized
    fun clearLogs() {
        ring.fill(null)
        total = 0L
        _recentLogs.value = emptyList()
        // StateFlow skips equal values. -1 is never a write count, so this always differs from the
        // previous value and wakes the refresher.
        dirty.value = -1L
    }
}
