/*
 * Keeps one framed TLS link to a relay host open in the background and reports its progress
 * through carrierState. start first tears down any previous link. A coroutine then connects a
 * socket whose first write is split, wraps it in TLS, sends the key-and-tag frame and waits for
 * the relay's reply before it publishes the socket and CONNECTED. sendData queues frames on a
 * single writer thread, and only while CONNECTED. start, destroy and the publish and failure steps
 * share the instance lock, so an attempt that destroy has cancelled finds isActive false and
 * leaves state alone.
 */
package im.bridge.network.proxy

import android.content.Context
import im.bridge.BridgeLog
import im.bridge.database.PlatformSettingsStorage
import im.bridge.database.SettingsRepository
import im.bridge.network.antidpi.AntiDpiSniManager
import im.bridge.network.antidpi.AntiDpiSocketFactory
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Android-носитель моста: TLS-соединение с relay-хостом на порт сервера из настроек.
 * При включённом анти-DPI SNI — активный домен маскировки, сертификат проверяется по хосту.
 *
 * Кадры: `[канал: 1 байт][длина: 4 байта][данные]`. Первый кадр (канал 0) — `ключ\nтег сессии`,
 * relay отвечает кадром канала 0 и с этого момента соединение CONNECTED.
 */
class PlatformWebProxyCarrier(context: Context) {
    private val settings = SettingsRepository(PlatformSettingsStorage(context))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Один поток на запись: кадры уходят в порядке sendData и не с главного потока.
    private val writer = Executors.newSingleThreadExecutor { Thread(it, "bridge-carrier-send").apply { isDaemon = true } }

    private val _carrierState = MutableStateFlow(CarrierState.IDLE)
    val carrierState: StateFlow<CarrierState> = _carrierState.asStateFlow()

    @Volatile var host: String? = null
        private set
    @Volatile private var socket: Socket? = null
    private var job: Job? = null

    fun loadConfig(): ServerConnectionConfig = settings.loadConnectionConfig()

    @Synchronized
    fun start(host: String, bridgeKey: String, sessionTag: String) {
        // Cancels the previous coroutine and closes its socket before the new attempt is set up,
        // so only one connection is tracked at a time.
        destroy()
        this.host = host
        _carrierState.value = CarrierState.CONNECTING
        // The port is read from saved settings on every start; the host argument is used as given.
        val port = loadConfig().serverPort
        job = scope.launch {
            // Null when anti-DPI is off or the active domain is blank; the TLS handshake then
            // names the relay host itself.
            val sni = AntiDpiSniManager.activeSni.takeIf { AntiDpiSniManager.isAntiDpiEnabled.value && it.isNotBlank() }
            val tcp = AntiDpiSocketFactory().createSocket()
            try {
                tcp.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                // Wraps the already connected TCP socket; autoClose true means closing the TLS
                // socket also closes tcp.
                val ssl = SSLContext.getDefault().socketFactory.createSocket(tcp, host, port, true) as SSLSocket
                ssl.soTimeout = TIMEOUT_MS
                ssl.sslParameters = ssl.sslParameters.apply {
                    // Hostname verification stays bound to host even when the SNI names a masking
                    // domain, so the relay's certificate must match host.
                    endpointIdentificationAlgorithm = "HTTPS"
                    if (sni != null) serverNames = listOf(SNIHostName(sni))
                }
                ssl.startHandshake()
                val input = DataInputStream(ssl.getInputStream())
                writeFrame(ssl, 0, "$bridgeKey\n$sessionTag".encodeToByteArray())
                // The reply's contents are not inspected: any complete frame accepts the session,
                // and an early end of stream counts as refusal.
                readFrame(input) ?: throw IOException("relay refused the session")
                // Clears the read timeout, so a quiet relay link is not dropped after 15 s without
                // traffic.
                ssl.soTimeout = 0
                if (sni != null) AntiDpiSniManager.reportSuccess(sni)
                // Под замком destroy: отменённая попытка соединение не публикует.
                synchronized(this@PlatformWebProxyCarrier) {
                    if (!isActive) return@launch ssl.close()
                    socket = ssl
                    _carrierState.value = CarrierState.CONNECTED
                }
                BridgeLog.i("BridgeCarrier", "Bridge connected: $host:$port (SNI ${sni ?: host}, $sessionTag)")
                while (readFrame(input) != null) { /* relay-кадры приложению не нужны */ }
                throw IOException("relay closed the connection")
            } catch (e: Exception) {
                try { tcp.close() } catch (_: Exception) {}
                synchronized(this@PlatformWebProxyCarrier) {
                    if (!isActive) return@launch
                    BridgeLog.w("BridgeCarrier", "Bridge $host:$port: ${e.message}")
                    val wasConnected = _carrierState.value == CarrierState.CONNECTED
                    // Only a failure before CONNECTED puts the SNI domain on cooldown, which may
                    // rotate AntiDpiSniManager to the next domain. A drop after a working session
                    // does not count against the domain.
                    if (!wasConnected && sni != null) AntiDpiSniManager.reportFailure(sni)
                    _carrierState.value = if (wasConnected) CarrierState.DISCONNECTED else CarrierState.FAILED
                }
            }
        }
    }

    @Synchronized
    fun destroy() {
        job?.cancel()
        job = null
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        _carrierState.value = CarrierState.IDLE
    }

    /** Без соединения пакет отбрасывается. */
    fun sendData(channel: Int, packet: ByteArray) {
        val s = socket ?: return
        // The state check means a socket still set during teardown gets no new frames.
        if (_carrierState.value != CarrierState.CONNECTED) return
        writer.execute {
            try { writeFrame(s, channel, packet) } catch (e: IOException) {
                BridgeLog.w("BridgeCarrier", "Bridge send failed: ${e.message}")
            }
        }
    }

    private fun writeFrame(s: Socket, channel: Int, data: ByteArray) {
        // Example: channel 2 with 10 bytes gives a 15-byte frame: byte 0x02, then 00 00 00 0A in
        // ByteBuffer's big-endian order, then the data. Only the channel's low 8 bits are kept.
        val frame = ByteBuffer.allocate(5 + data.size).put(channel.toByte()).putInt(data.size).put(data)
        s.getOutputStream().apply { write(frame.array()); flush() }
    }

    /** null — relay закрыл соединение. */
    private fun readFrame(input: DataInputStream): ByteArray? {
        if (input.read() == -1) return null
        // The channel byte is read and discarded, then the 4-byte length, then exactly that many
        // bytes; a stream that ends mid-frame throws EOFException.
        return ByteArray(input.readInt()).also { input.readFully(it) }
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}
