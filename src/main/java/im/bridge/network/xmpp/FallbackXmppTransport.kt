/*
 * Wraps a WebSocket XMPP transport and a lazily built BOSH transport behind one XmppTransport,
 * with every call delegated to whichever one activeTransport points at. Both inner transports
 * report through the shared proxyListener, which counts WebSocket failures and, instead of passing
 * a WebSocket disconnect upward, launches a mutex-guarded switch to BOSH that reconnects with the
 * parameters saved by connect(). Byte counters from both transports are summed into the exposed
 * flows by collectors started in init and when BOSH is created. connect() must run before
 * switchToBosh has meaningful host, port and domain to reuse.
 */
package im.bridge.network.xmpp

import im.bridge.BridgeLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Connects over WebSocket (RFC 7395) first and falls back to BOSH when the
 * WebSocket transport fails.
 */
class FallbackXmppTransport(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    wsEndpoint: String? = null,
    private val boshEndpoint: String? = null
) : XmppTransport {

    // Set once the lazy BOSH transport has been created
    private var boshCreated = false

    private val wsTransport = WebSocketXmppTransport(scope, wsEndpoint)

    // BOSH transport is created on first use
    private val boshTransport: BoshXmppTransport by lazy {
        boshCreated = true
        BoshXmppTransport(scope, boshEndpoint).apply {
            setListener(proxyListener)

            // Aggregate bytes
            scope.launch {
                // Each collector adds its own transport's latest count to the other transport's
                // current value, so either side's update refreshes the combined total.
                bytesUp.collect { _bytesUp.value = it + wsTransport.bytesUp.value }
            }
            scope.launch {
                bytesDown.collect { _bytesDown.value = it + wsTransport.bytesDown.value }
            }
        }
    }

    @Volatile
    private var activeTransport: XmppTransport = wsTransport
    private val switchMutex = Mutex()
    // The pending switch to BOSH, cancelled by disconnect() so it does not connect afterwards.
    private var switchJob: Job? = null

    /**
     * Consecutive WebSocket failures; a successful WebSocket connect or disconnect() sets it back
     * to 0.
     */
    private var wsFailuresCount = 0
    private var lastHost = "xmpp.example"
    private var lastPort = 443
    private var lastDomain = "xmpp.example"

    private val _bytesUp = MutableStateFlow(0L)
    override val bytesUp: StateFlow<Long> = _bytesUp.asStateFlow()

    private val _bytesDown = MutableStateFlow(0L)
    override val bytesDown: StateFlow<Long> = _bytesDown.asStateFlow()

    // Receives the events forwarded from the active transport
    private var listener: XmppTransportListener? = null

    private val proxyListener = object : XmppTransportListener {
        override fun onTransportConnected() {
            if (activeTransport == wsTransport) {
                wsFailuresCount = 0
                BridgeLog.i("BridgeFallbackTransport", "Active transport is WebSocket (RFC 7395)")
            } else {
                BridgeLog.i("BridgeFallbackTransport", "Active transport is BOSH (Fallback)")
            }
            listener?.onTransportConnected()
        }

        override fun onTransportDisconnected(reason: String?) {
            // Below three failures a WebSocket drop is swallowed and turned into a BOSH switch.
            // For example, the first drop makes the count 1 and starts the switch. Once BOSH is
            // active, or the count has reached 3, the disconnect is forwarded to the listener.
            if (activeTransport == wsTransport && wsFailuresCount < 3) {
                wsFailuresCount++
                BridgeLog.w("BridgeFallbackTransport", "WebSocket disconnected/failed ($reason). Fallback to BOSH... (failures: $wsFailuresCount)")
                switchJob = scope.launch {
                    switchToBosh()
                }
            } else {
                listener?.onTransportDisconnected(reason)
            }
        }

        override fun onStanzaReceived(stanzaXml: String) {
            listener?.onStanzaReceived(stanzaXml)
        }
    }

    init {
        wsTransport.setListener(proxyListener)
        scope.launch {
            // boshCreated is checked so that WebSocket traffic alone never instantiates the BOSH
            // transport.
            wsTransport.bytesUp.collect { _bytesUp.value = it + if (boshCreated) boshTransport.bytesUp.value else 0L }
        }
        scope.launch {
            wsTransport.bytesDown.collect { _bytesDown.value = it + if (boshCreated) boshTransport.bytesDown.value else 0L }
        }
    }

    override val isConnected: Boolean get() = activeTransport.isConnected

    override fun setListener(listener: XmppTransportListener) {
        this.listener = listener
    }

    override suspend fun connect(host: String, port: Int, domain: String) {
        lastHost = host
        lastPort = port
        lastDomain = domain

        // With three or more recorded failures, WebSocket is skipped entirely. Otherwise each
        // connect goes back to WebSocket, even if the last session ended on BOSH.
        if (wsFailuresCount >= 3) {
            // Too many WebSocket failures: use BOSH directly
            BridgeLog.w("BridgeFallbackTransport", "Too many WS failures ($wsFailuresCount), selecting BOSH transport directly")
            activeTransport = boshTransport
        } else {
            activeTransport = wsTransport
        }

        activeTransport.connect(host, port, domain)
    }

    /**
     * Switches from the WebSocket transport to the BOSH fallback and reconnects with the last parameters.
     */
    private suspend fun switchToBosh() = switchMutex.withLock {
        // The boshCreated test comes first so this check never creates BOSH itself. The mutex
        // makes a second queued switch return here instead of reconnecting again.
        if (boshCreated && activeTransport == boshTransport) return@withLock

        BridgeLog.i("BridgeFallbackTransport", "Switching transport from WebSocket to BOSH...")
        // WebSocket is closed before BOSH connects, so only one transport is live at a time.
        wsTransport.disconnect()

        activeTransport = boshTransport
        boshTransport.connect(lastHost, lastPort, lastDomain)
    }

    override suspend fun restartStream(domain: String) {
        activeTransport.restartStream(domain)
    }

    override suspend fun sendStanza(xml: String): Boolean {
        return activeTransport.sendStanza(qualified(xml))
    }

    /**
     * Both framings need stanzas in the jabber:client namespace; a stanza built without an xmlns
     * on its root element gets it here.
     */
    private fun qualified(xml: String): String {
        // Text that does not begin with '<', or whose first tag already has an xmlns, is returned
        // unchanged.
        if (!xml.startsWith("<") || xml.substringBefore('>').contains("xmlns=")) return xml
        val name = xml.substring(1).takeWhile { !it.isWhitespace() && it != '>' && it != '/' }
        // For example, "<iq/>" gives name "iq", and the rest "/>" is kept, yielding "<iq
        // xmlns='jabber:client'/>".
        return "<$name xmlns='jabber:client'" + xml.substring(1 + name.length)
    }

    override fun startPolling() {
        activeTransport.startPolling()
    }

    override fun disconnect() {
        // Cancelling the pending switch keeps it from connecting BOSH after this shutdown.
        switchJob?.cancel()
        wsTransport.disconnect()
        // BOSH is only disconnected if it exists, which avoids creating it during shutdown.
        if (boshCreated) {
            boshTransport.disconnect()
        }
        wsFailuresCount = 0
    }

    override suspend fun uploadFile(url: String, bytes: ByteArray, contentType: String): Boolean {
        return activeTransport.uploadFile(url, bytes, contentType)
    }

    override suspend fun downloadFile(url: String): ByteArray? {
        return activeTransport.downloadFile(url)
    }
}
