package im.bridge.network.xmpp

import im.bridge.BridgeLog
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.hostWithPortIfSpecified
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import io.ktor.websocket.close
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * WebSocket implementation of [XmppTransport] using the RFC 7395 framing.
 *
 * Uses Ktor Client WebSockets with custom sub-protocol "xmpp" to connect (typically to `/xmpp-websocket`).
 * Reads and sends raw textual XML stanzas (each received WebSocket frame is treated as XML).
 *
 * At initialization, sends the RFC 7395 stream opening tag (`<open ... />`), and upon receiving `<close/>`
 * from the server, closes gracefully.
 *
 * Uses its own [HttpClient] for file uploads, with metrics for upstream/downstream traffic.
 */
class WebSocketXmppTransport(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val customEndpoint: String? = null
) : XmppTransport {

    @Volatile
    override var isConnected: Boolean = false
        private set

    /**
     * Events are dropped while no listener is set.
     */
    private var listener: XmppTransportListener? = null
    private var readJob: Job? = null
    private var session: WebSocketSession? = null

    // Generation counter to discard stale callbacks after a reconnect.
    private var sessionGeneration: Long = 0L

    // HttpClient for the WebSocket session and file uploads/downloads
    private val httpClient = createPlatformHttpClient()

    // Current connection parameters
    private var currentHost: String = "xmpp.example"
    private var currentPort: Int = 443
    private var currentDomain: String = "xmpp.example"

    // Mutex for sequential WebSocket frame writes
    private val sendMutex = Mutex()

    // Traffic metrics (accumulating bytes)
    private val _bytesUp = MutableStateFlow(0L)
    override val bytesUp: StateFlow<Long> = _bytesUp.asStateFlow()

    private val _bytesDown = MutableStateFlow(0L)
    override val bytesDown: StateFlow<Long> = _bytesDown.asStateFlow()

    override fun setListener(listener: XmppTransportListener) {
        this.listener = listener
    }

    /**
     * Builds the WebSocket endpoint URL.
     * Uses customEndpoint if provided; otherwise falls back to the standard `wss://<host>:<port>/xmpp-websocket` path.
     */
    private fun getWebSocketUrl(): String {
        if (!customEndpoint.isNullOrBlank()) {
            val trimmed = customEndpoint.trim()
            return when {
                trimmed.startsWith("wss://", ignoreCase = true) ||
                        trimmed.startsWith("ws://", ignoreCase = true) -> trimmed
                trimmed.startsWith("https://", ignoreCase = true) -> {
                    "wss://" + trimmed.removePrefix("https://")
                }
                trimmed.startsWith("http://", ignoreCase = true) -> {
                    "ws://" + trimmed.removePrefix("http://")
                }
                else -> {
                    // No scheme given: fall back to the current host and port
                    "wss://$currentHost:$currentPort/xmpp-websocket"
                }
            }
        }
        // The default port of wss (443) is left out of the URL. Any other port is written explicitly.
        val port = if (currentPort == 443) "" else ":$currentPort"
        return "wss://$currentHost$port/xmpp-websocket"
    }

    override suspend fun connect(host: String, port: Int, domain: String) {
        // Close any stray session before opening a new one
        disconnectInternal()

        currentHost = host
        currentPort = port // We use WSS on the given port (e.g. 443)
        currentDomain = domain

        // Each connect and each disconnectInternal() bumps the generation. A reader launched
        // earlier then sees a mismatch and exits without touching state or calling the listener.
        sessionGeneration++
        val myGen = sessionGeneration

        val wsUrl = getWebSocketUrl()
        BridgeLog.i("BridgeWS", "Connecting XMPP over WebSocket (RFC 7395) to $wsUrl for domain $domain (gen=$myGen)...")

        try {
            val wsSession = httpClient.webSocketSession {
                url(wsUrl)
                // Set custom subprotocol required by RFC 7395
                header("Sec-WebSocket-Protocol", "xmpp")
                // Explicit Host and Origin headers; Host names the URL's own host and port
                header("Host", Url(wsUrl).hostWithPortIfSpecified)
                header("Origin", "https://$currentHost")
            }
            session = wsSession
            // The flag is set before the reader starts, so a socket that closes at once still
            // reaches the reader's disconnect callback.
            isConnected = true
            BridgeLog.i("BridgeWS", "WebSocket transport connected successfully! Initiating RFC 7395 stream open...")

            // Start frames reading loop
            startFrameReader(wsSession, myGen)

            // Send RFC 7395 stream open tag
            val openTag = "<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' to='$domain' version='1.0'/>"
            // The reader is already running when the open tag goes out, so the server's <open/>
            // reply and features go through dispatchWsPayload().
            sendRawFrame(wsSession, openTag)

            // Notify connection success listener
            listener?.onTransportConnected()
        } catch (e: CancellationException) {
            BridgeLog.d("BridgeWS", "WebSocket connect cancelled (gen=$myGen)")
            disconnectInternal()
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeWS", "WebSocket connection failed to $wsUrl: ${e.message}", e)
            // Connect failures are not thrown. The caller learns of them only through
            // onTransportDisconnected.
            disconnectInternal()
            listener?.onTransportDisconnected("WebSocket connection failed: ${e.message}")
        }
    }

    /**
     * Запускает [readJob], который обрабатывает входящие [Frame]s
     * и дает сигнал Callback'у [XmppTransportListener.onTransportDisconnected] о разрыве.
     */
    private fun startFrameReader(wsSession: WebSocketSession, myGen: Long) {
        readJob?.cancel()
        readJob = scope.launch {
            try {
                for (frame in wsSession.incoming) {
                    // Если поколение изменилось - поток старый, выходим тихо
                    if (myGen != sessionGeneration) break

                    when (frame) {
                        is Frame.Text -> {
                            val text = frame.readText()
                            // This counts the UTF-8 size of the decoded text, not the frame's wire
                            // size.
                            _bytesDown.update { it + text.encodeToByteArray().size }
                            BridgeLog.d("BridgeWS", "<-- WS: ${if (text.length > 100) text.take(100) + "..." else text}")
                            dispatchWsPayload(text)
                        }
                        is Frame.Binary -> {
                            val data = frame.data
                            _bytesDown.update { it + data.size }
                            val text = data.decodeToString()
                            BridgeLog.d("BridgeWS", "<-- WS (binary): ${if (text.length > 100) text.take(100) + "..." else text}")
                            dispatchWsPayload(text)
                        }
                        is Frame.Close -> {
                            BridgeLog.w("BridgeWS", "Server closed WebSocket connection")
                            break
                        }
                        else -> { /* pings/pongs */ }
                    }
                }
            } catch (e: CancellationException) {
                // Отмена чтения завершает цикл без логирования
            } catch (e: ClosedReceiveChannelException) {
                BridgeLog.w("BridgeWS", "WebSocket channel closed (gen=$myGen)")
            } catch (e: Exception) {
                BridgeLog.w("BridgeWS", "WebSocket read error: ${e.message}")
            } finally {
                // The callback fires only if this reader still belongs to the current generation
                // and the flag is still set. disconnectInternal() clears both first, so an
                // explicit or internal disconnect never triggers a second onTransportDisconnected
                // from here.
                if (myGen == sessionGeneration && isConnected) {
                    isConnected = false
                    session = null
                    BridgeLog.w("BridgeWS", "WebSocket disconnected (gen=$myGen)")
                    listener?.onTransportDisconnected("WebSocket connection closed")
                }
            }
        }
    }

    /**
     * Парсит текстовый пакет WebSocket.
     * Поддерживает RFC 7395 `<open/>` и `<close/>` обертки или пробрасывает сырой XML стэнза в StanzaReceived.
     */
    private fun dispatchWsPayload(payload: String) {
        val trimmed = payload.trim()
        if (trimmed.isEmpty()) return

        // Check if it's an RFC 7395 framing stream close tag.
        if (trimmed.startsWith("<close") && trimmed.contains("urn:ietf:params:xml:ns:xmpp-framing")) {
            BridgeLog.w("BridgeWS", "Received RFC 7395 <close/> framing tag from server: $trimmed")
            disconnectInternal()
            listener?.onTransportDisconnected("RFC 7395 stream closed by server")
            return
        }

        // If it's an <open/> tag response, dispatch whatever follows it.
        if (trimmed.startsWith("<open") && trimmed.contains("urn:ietf:params:xml:ns:xmpp-framing")) {
            BridgeLog.i("BridgeWS", "Received RFC 7395 <open/> framing confirmation")
            // If there are multiple stanzas in the first frame (e.g. open + features), split them
            val afterOpen = trimmed.substringAfter("/>").trim()
            if (afterOpen.isNotEmpty()) {
                parseAndDispatchStanzas(afterOpen)
            }
            return
        }

        // Otherwise, treat as complete or concatenated XML stanzas
        parseAndDispatchStanzas(trimmed)
    }

    private fun parseAndDispatchStanzas(xml: String) {
        // A payload without any "<" is dropped without notice.
        if (!xml.contains("<")) return
        // The lookahead stops prefixes such as "<iqx" from matching "iq". The backreference makes
        // each element end at a closing tag of the same name, the one that balances it.
        val regex = Regex(
            "<(message|presence|iq|stream:features|features|success|failure)(?=[\\s/>])(?:[^>]*?/>|[^>]*>[\\s\\S]*?</\\1>)",
        )
        val matches = findStanzas(regex, xml)
        // When anything matches, only the matched elements are delivered and text between them is
        // not. With no match, the whole string goes to the listener as one stanza.
        if (matches.isNotEmpty()) {
            for (match in matches) {
                listener?.onStanzaReceived(match)
            }
        } else {
            // Raw payload or single stanza that regex couldn't match but we can deliver
            listener?.onStanzaReceived(xml)
        }
    }

    override suspend fun restartStream(domain: String) {
        // Without a current session, no open tag is sent.
        val wsSession = session ?: return
        BridgeLog.i("BridgeWS", "Restarting RFC 7395 stream for domain: $domain...")
        val openTag = "<open xmlns='urn:ietf:params:xml:ns:xmpp-framing' to='$domain' version='1.0'/>"
        sendRawFrame(wsSession, openTag)
    }

    private suspend fun sendRawFrame(wsSession: WebSocketSession, text: String): Boolean {
        // The mutex serialises frames from sendStanza() and restartStream(), so two writers never
        // interleave on the session.
        return sendMutex.withLock {
            try {
                val bytes = text.encodeToByteArray()
                // Bytes are counted before the send, so a failed send is still included.
                _bytesUp.update { it + bytes.size }
                BridgeLog.d("BridgeWS", "--> WS: ${if (text.length > 80) text.take(80) + "..." else text}")
                wsSession.send(Frame.Text(text))
                true
            } catch (e: Exception) {
                BridgeLog.e("BridgeWS", "Failed to send WS frame: ${e.message}", e)
                false
            }
        }
    }

    override suspend fun sendStanza(xml: String): Boolean {
        val wsSession = session
        // Both must hold. The session can be non-null only while isConnected is true.
        if (wsSession == null || !isConnected) {
            BridgeLog.w("BridgeWS", "Cannot send stanza: WebSocket is not connected")
            return false
        }
        return sendRawFrame(wsSession, xml)
    }

    override fun startPolling() {
        BridgeLog.d("BridgeWS", "startPolling() called: No-op for WebSocket transport (RFC 7395)")
    }

    override suspend fun uploadFile(url: String, bytes: ByteArray, contentType: String): Boolean {
        return try {
            BridgeLog.d("BridgeUpload", "Uploading ${bytes.size} bytes to $url (contentType: $contentType)...")
            // One extra minute per whole 2 MiB, using integer division. For example, 5 MiB gives
            // 5242880 / 2097152 = 2, so 120000 + 2 * 60000 = 240000 ms. Anything under 2 MiB gets
            // 120000 ms.
            val dynamicTimeout = (120_000L + (bytes.size / (2 * 1024 * 1024)) * 60_000L)
            val response = httpClient.put(url) {
                timeout {
                    requestTimeoutMillis = dynamicTimeout
                    socketTimeoutMillis = 60_000L
                }
                setBody(bytes)
                contentType(ContentType.parse(contentType))
            }
            if (response.status.value in 200..299) {
                // Upload bytes count toward bytesUp only on a 2xx response.
                _bytesUp.update { it + bytes.size }
                BridgeLog.i("BridgeUpload", "File upload SUCCESS (status: ${response.status.value})")
                true
            } else {
                val body = response.bodyAsText()
                BridgeLog.e("BridgeUpload", "File upload FAILED (status: ${response.status.value}): ${body.take(200)}")
                false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpload", "File upload Exception: ${e.message}")
            false
        }
    }

    override suspend fun downloadFile(url: String): ByteArray? {
        return try {
            val response = httpClient.get(url) {
                timeout {
                    requestTimeoutMillis = 180_000L
                    socketTimeoutMillis = 60_000L
                }
            }
            if (response.status.value in 200..299) {
                val bytes = response.readRawBytes()
                _bytesDown.update { it + bytes.size }
                bytes
            } else {
                BridgeLog.e("BridgeUpload", "File download FAILED (status: ${response.status.value})")
                null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpload", "File download Exception: ${e.message}")
            null
        }
    }

    /**
     * Fields are cleared synchronously. The old session is closed later on scope, and errors from
     * that close are ignored.
     */
    private fun disconnectInternal() {
        sessionGeneration++
        isConnected = false
        val toClose = session
        session = null
        // The generation has already changed, so the cancelled reader's finally block does
        // nothing.
        readJob?.cancel()
        readJob = null
        if (toClose != null) {
            scope.launch {
                // Try send closing frame cleanly
                try {
                    toClose.send(Frame.Text("<close xmlns='urn:ietf:params:xml:ns:xmpp-framing'/>"))
                    toClose.close()
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Разрывает WebSocket-соединение. Коллбэк [XmppTransportListener.onTransportDisconnected]
     * подавляется этим вызовом (явный дисконнект).
     */
    override fun disconnect() {
        BridgeLog.i("BridgeWS", "disconnect() called explicitly")
        disconnectInternal()
    }
}
