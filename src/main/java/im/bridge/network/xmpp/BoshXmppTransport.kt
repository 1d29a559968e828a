/*
 * Carries XMPP traffic over BOSH: each request is an HTTP POST of a body wrapper to the endpoint,
 * and each response is split into stanzas that go to the single listener. connect() makes the
 * session-creation request and stores the returned sid. startPolling() then runs a loop of empty
 * bodies that delivers inbound stanzas, while sendStanza() and restartStream() post outgoing
 * bodies under sendMutex. All BOSH requests take ascending rid values from one shared counter, and
 * the session-changing paths check sessionGeneration so that responses from an older session are
 * dropped. File upload and download use the same HTTP client without BOSH framing.
 */
package im.bridge.network.xmpp

import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.network.antidpi.AntiDpiSniManager

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * scope runs the poll loop and the background terminate requests. customEndpoint, when it is not
 * blank, replaces the URL built from host and port, but the Origin and Referer headers still
 * follow the host given to connect().
 */
class BoshXmppTransport(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default),
    private val customEndpoint: String? = null
) : XmppTransport {

    /**
     * These defaults hold until connect() overwrites them. endpointUrl is recomputed on every
     * post, so a later connect() to another host redirects every subsequent request.
     */
    private var currentHost: String = "xmpp-server.example"
    private var currentPort: Int = 443
    private var currentDomain: String = "xmpp-server.example"
    private val endpointUrl: String
        get() {
            if (!customEndpoint.isNullOrBlank()) return customEndpoint
            val protocol = if (currentPort == 443 || currentPort == 5281) "https" else "http"
            return "$protocol://$currentHost:$currentPort/http-bind"
        }

    private val httpClient: HttpClient = createPlatformHttpClient()

    private var listener: XmppTransportListener? = null

    /**
     * The starting rid keeps the low 24 bits of the clock, so it lies between 0 and 16777215. For
     * example, 0x123456789 ms gives 0x456789. disconnectInternal() picks a fresh base the same
     * way.
     */
    private var rid: Long = currentTimeMillis() and 0xFFFFFF
    private var sid: String? = null
    /**
     * Set to true only after an init response yields a sid. It is cleared by disconnect, by a
     * terminate body and by a lost poll. sendStanza refuses to post while it is false, and the
     * poll loop stops when it turns false.
     */
    override var isConnected: Boolean = false

    private var pollJob: Job? = null
    /**
     * ridMutex guards only the rid increment. connectMutex serializes connect() calls. sendMutex
     * keeps sendStanza and restartStream from interleaving, while poll requests run outside it.
     */
    private val ridMutex = Mutex()
    private val connectMutex = Mutex()
    private val sendMutex = Mutex()

    // Monotonic session generation. Bumped by every disconnectInternal() and by connect().
    // Lets late HTTP responses from a previous session (which disconnectInternal does not
    // wait for) be recognized as stale and discarded, instead of mutating the new session's
    // sid/isConnected and firing a spurious disconnect that tears the new session down.
    private var sessionGeneration: Long = 0

    // Timeout for the init, stream restart and stanza send requests.
    internal val SEND_TIMEOUT_MS = 30000L

    // Byte counters for traffic sent and received
    private val _bytesUp = MutableStateFlow(0L)
    override val bytesUp = _bytesUp.asStateFlow()
    private val _bytesDown = MutableStateFlow(0L)
    override val bytesDown = _bytesDown.asStateFlow()

    /**
     * Returns the current value and then increments it. With rid at 100 the caller gets 100 and
     * rid becomes 101, so concurrent callers never receive the same rid.
     */
    private suspend fun nextRid(): Long = ridMutex.withLock { rid++ }

    /**
     * The listener learns the outcome through callbacks only. It receives onTransportConnected
     * plus the raw init body on success, and onTransportDisconnected on a missing sid or any
     * failure. Polling does not start here; callers invoke startPolling() afterwards.
     */
    override suspend fun connect(host: String, port: Int, domain: String) {
        connectMutex.withLock {
            BridgeLog.i("BridgeBOSH", "connect() initiated to $host:$port (domain: $domain)")
            // Tearing down the old session bumps sessionGeneration once, and the increment below
            // bumps it again for this attempt.
            disconnectInternal()

            currentHost = host
            currentPort = port
            currentDomain = domain
            // Fresh session generation for this connect attempt. Late responses carrying an older
            // generation are ignored everywhere below.
            val gen = ++sessionGeneration

            val r = nextRid()
            // In BOSH terms, hold='1' lets the server keep one request open and wait='15' caps how
            // many seconds it may hold a request before answering.
            val initXml = "<body content='text/xml; charset=utf-8' " +
                    "hold='1' " +
                    "rid='$r' " +
                    "to='$domain' " +
                    "ver='1.6' " +
                    "wait='15' " +
                    "xml:lang='en' " +
                    "secure='true' " +
                    "xmlns='http://jabber.org/protocol/httpbind' " +
                    "xmlns:xmpp='urn:xmpp:xbosh' " +
                    "xmpp:version='1.0'/>"

            try {
                BridgeLog.d("BridgeBOSH", "Sending BOSH init request (rid=$r, gen=$gen)...")
                // A disconnect() during this wait bumps sessionGeneration, because disconnect()
                // does not take connectMutex. The check below then drops the reply instead of
                // reviving a session that was just closed.
                val responseBody = executePost(initXml, timeoutMs = SEND_TIMEOUT_MS)
                if (gen != sessionGeneration) {
                    BridgeLog.d("BridgeBOSH", "Discarding stale init response (gen $gen vs current $sessionGeneration)")
                    return
                }
                // If the server omits sid, authid is tried instead. A response with neither
                // attribute counts as a failed connect.
                val extractedSid = XmppXmlCodec.extractAttribute(responseBody, "sid")
                    ?: XmppXmlCodec.extractAttribute(responseBody, "authid")

                if (extractedSid != null) {
                    sid = extractedSid
                    isConnected = true
                    BridgeLog.i("BridgeBOSH", "BOSH connected! Received sid=$extractedSid (gen=$gen)")

                    listener?.onTransportConnected()
                    // The whole init body goes to the listener unsplit, unlike later responses,
                    // which pass through parseAndDispatchStanzas.
                    listener?.onStanzaReceived(responseBody)
                } else {
                    BridgeLog.w("BridgeBOSH", "No SID returned in BOSH response: ${responseBody.take(120)}")
                    listener?.onTransportDisconnected("No SID returned in BOSH response: ${responseBody.take(120)}")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancelling the caller is not reported as a connection failure.
                throw e
            } catch (e: BoshHttpException) {
                BridgeLog.e("BridgeBOSH", "BOSH connection failed: HTTP ${e.status}", e)
                listener?.onTransportDisconnected("BOSH connection failed: HTTP ${e.status}")
            } catch (e: Exception) {
                // Only failures other than a non-2xx status reach here. The current activeSni is
                // reported to AntiDpiSniManager, and the value read afterwards is what the log
                // shows as the new SNI.
                val previousSni = AntiDpiSniManager.activeSni
                AntiDpiSniManager.reportFailure(previousSni)
                val newSni = AntiDpiSniManager.activeSni
                BridgeLog.e("BridgeBOSH", "BOSH connection failed: ${e.message}. Rotated Anti-DPI SNI to: $newSni", e)
                listener?.onTransportDisconnected("BOSH connection failed: ${e.message}")
            }
        }
    }

    /**
     * Call this only after connect() has succeeded. Without a sid, startPollLoop cancels any old
     * loop and starts nothing.
     */
    override fun startPolling() {
        startPollLoop()
    }

    override suspend fun restartStream(domain: String) {
        sendMutex.withLock {
            // Returns silently when there is no session. Unlike sendStanza, this path does not
            // check isConnected.
            val activeSid = sid ?: return
            // The generation is captured before the request so that a reconnect during the post
            // turns this response into a stale one.
            val gen = sessionGeneration
            val r = nextRid()
            val stanza = "<body rid='$r' " +
                    "sid='$activeSid' " +
                    "secure='true' " +
                    "to='$domain' " +
                    "xml:lang='en' " +
                    "xmpp:restart='true' " +
                    "xmlns='http://jabber.org/protocol/httpbind' " +
                    "xmlns:xmpp='urn:xmpp:xbosh'/>"

            BridgeLog.i("BridgeBOSH", "Restarting BOSH stream (rid=$r, sid=$activeSid, domain=$domain, gen=$gen)...")
            try {
                val responseBody = executePost(stanza, timeoutMs = SEND_TIMEOUT_MS)
                if (gen != sessionGeneration) {
                    BridgeLog.d("BridgeBOSH", "Discarding restartStream response from stale gen $gen")
                    return
                }
                // A terminate body ends the session here: state is cleared before the listener is
                // told, so a reconnect triggered from the callback starts with no sid.
                if (isBoshTerminate(responseBody)) {
                    if (gen != sessionGeneration) {
                        BridgeLog.d("BridgeBOSH", "Ignoring stale restartStream terminate (gen $gen vs current $sessionGeneration)")
                        return
                    }
                    isConnected = false
                    sid = null
                    BridgeLog.w("BridgeBOSH", "BOSH session terminated on restartStream (gen $gen): ${responseBody.take(120)}")
                    listener?.onTransportDisconnected("BOSH session terminated on restart: $responseBody")
                } else {
                    if (responseBody.isNotBlank()) {
                        parseAndDispatchStanzas(responseBody)
                    }
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                BridgeLog.e("BridgeBOSH", "Stream restart failed: ${e.message}", e)
                // A failure of an older session's request does not tear down the current one.
                if (gen == sessionGeneration) listener?.onTransportDisconnected("Stream restart failed: ${e.message}")
            }
        }
    }

    /**
     * Returns true when the body was posted and the server did not terminate, and also when the
     * reply belongs to an older session. Returns false when there is no live session, when the
     * server terminates it, or when the post fails.
     */
    override suspend fun sendStanza(xml: String): Boolean {
        return sendMutex.withLock {
            val activeSid = sid
            val gen = sessionGeneration
            if (!isConnected || activeSid == null) {
                BridgeLog.w("BridgeBOSH", "sendStanza skipped: isConnected=$isConnected, sid=$activeSid")
                return@withLock false
            }
            val r = nextRid()
            // xml is inserted verbatim into the body, so it must already be stanza XML; several
            // stanzas concatenated in one call travel in one request.
            val stanza = "<body rid='$r' " +
                    "sid='$activeSid' " +
                    "secure='true' " +
                    "xmlns='http://jabber.org/protocol/httpbind'>" +
                    "$xml" +
                    "</body>"

            try {
                // Once the rid is taken, the post runs to completion and its reply is dispatched
                // even if the caller is cancelled meanwhile.
                withContext(NonCancellable) {
                    val responseBody = executePost(stanza, timeoutMs = SEND_TIMEOUT_MS)
                    if (gen != sessionGeneration) {
                        BridgeLog.d("BridgeBOSH", "Discarding sendStanza response from stale gen $gen")
                        // A reply from a superseded session still counts as sent, because the post
                        // itself succeeded.
                        return@withContext true
                    }
                    if (isBoshTerminate(responseBody)) {
                        if (gen != sessionGeneration) {
                            BridgeLog.d("BridgeBOSH", "Ignoring stale sendStanza terminate (gen $gen vs current $sessionGeneration)")
                            return@withContext false
                        }
                        isConnected = false
                        sid = null
                        BridgeLog.w("BridgeBOSH", "BOSH session terminated on sendStanza (gen $gen): ${responseBody.take(120)}")
                        listener?.onTransportDisconnected("BOSH session terminated: $responseBody")
                        return@withContext false
                    }
                    if (responseBody.isNotBlank()) {
                        parseAndDispatchStanzas(responseBody)
                    }
                    return@withContext true
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                BridgeLog.e("BridgeBOSH", "Failed to send stanza: ${e.message}", e)
                // Any failure, including a non-2xx status, is reported as a disconnect while its
                // session is still the current one, but sid and isConnected are left unchanged here.
                if (gen == sessionGeneration) listener?.onTransportDisconnected("Failed to send stanza: ${e.message}")
                false
            }
        }
    }

    /**
     * Each loop belongs to the generation current when it starts. Starting a new loop cancels the
     * previous one first, so at most one loop per transport is tracked in pollJob.
     */
    private fun startPollLoop() {
        pollJob?.cancel()

        val activeSid = sid ?: return
        // Capture the session generation this poll loop belongs to. Every gen check inside is
        // against the live `sessionGeneration`, so after a reconnect the stale loop stops
        // instead of overwriting the fresh session's sid/isConnected.
        val gen = sessionGeneration
        BridgeLog.i("BridgeBOSH", "Starting BOSH poll loop (sid=$activeSid, gen=$gen)...")

        // The loop runs in the transport's own scope, not the caller's, so it outlives the
        // startPolling() call.
        pollJob = scope.launch {
            var consecutiveErrors = 0
            var deadStatus: Int? = null

            // The loop ends on cancellation, on any session teardown that clears isConnected, or
            // on a reconnect that changes the generation.
            while (isActive && isConnected && gen == sessionGeneration) {
                // sid can be cleared between iterations, for example by sendStanza seeing a
                // terminate, so it is re-read each time.
                val curSid = sid ?: break
                val r = nextRid()
                val pollXml = "<body rid='$r' sid='$curSid' xmlns='http://jabber.org/protocol/httpbind'/>"
                try {
                    // No per-request timeout is passed, so this held request is bounded only by
                    // the client's own settings and the server's wait of 15 s.
                    val responseBody = executePost(pollXml)
                    if (gen != sessionGeneration) break
                    if (isBoshTerminate(responseBody)) {
                        if (gen == sessionGeneration) {
                            isConnected = false
                            sid = null
                            BridgeLog.w("BridgeBOSH", "BOSH session terminated by server (gen $gen): ${responseBody.take(120)}")
                            listener?.onTransportDisconnected("BOSH session terminated by server")
                        } else {
                            BridgeLog.d("BridgeBOSH", "Ignoring stale poll terminate (gen $gen vs current $sessionGeneration)")
                        }
                        break
                    }
                    // Any successful reply resets the count, so only back-to-back errors end the
                    // session.
                    consecutiveErrors = 0
                    if (responseBody.isNotBlank()) {
                        parseAndDispatchStanzas(responseBody)
                    }
                } catch (e: kotlinx.coroutines.CancellationException) {
                    // Leaves deadStatus null, so the code after the loop only logs and changes no
                    // state.
                    break
                } catch (e: BoshHttpException) {
                    // Any non-2xx status ends the loop as a session loss.
                    deadStatus = e.status
                    break
                } catch (e: Exception) {
                    // A first error waits 1 s and retries. A second error in a row, for example
                    // two timeouts back to back, ends the session.
                    consecutiveErrors++
                    BridgeLog.w("BridgeBOSH", "BOSH poll error #$consecutiveErrors: ${e.message}")
                    if (consecutiveErrors >= 2) {
                        val activeSid = sid
                        isConnected = false
                        sid = null
                        if (activeSid != null) {
                            // The rid is read directly, one past the last value issued, and the
                            // terminate is sent in the background with a 5 s timeout and its
                            // failure ignored.
                            val termRid = rid + 1L
                            scope.launch {
                                val termBody = "<body rid='$termRid' sid='$activeSid' type='terminate' xmlns='http://jabber.org/protocol/httpbind'/>"
                                try {
                                    executePost(termBody, timeoutMs = 5000L)
                                } catch (_: Exception) {
                                }
                            }
                        }
                        BridgeLog.e("BridgeBOSH", "BOSH poll connection lost (network handover / timeout): ${e.message}", e)
                        listener?.onTransportDisconnected("BOSH poll connection lost: ${e.message}")
                        break
                    }
                    // The retry delay is skipped when the session has already ended, so the loop
                    // condition exits at once.
                    if (isActive && isConnected && gen == sessionGeneration) delay(1_000)
                }
            }

            // A non-2xx poll response arrives here as `deadStatus` and is handled as session loss,
            // unless a reconnect has already replaced the session.
            val status = deadStatus
            // This check runs after the loop, so a status from a loop whose session was replaced
            // by a reconnect fires no disconnect.
            if (status != null && gen == sessionGeneration) {
                isConnected = false
                sid = null
                BridgeLog.w("BridgeBOSH", "BOSH poll got HTTP $status (gen $gen) — session lost, reconnecting")
                listener?.onTransportDisconnected("BOSH poll HTTP $status")
            }
            BridgeLog.d("BridgeBOSH", "BOSH poll loop exited (isConnected=$isConnected, gen=$gen)")
        }
    }

    /** Checks only the opening body tag for type='terminate'. */
    internal fun isBoshTerminate(responseText: String): Boolean {
        // Only the first body start tag is examined, and type must follow whitespace, with either
        // quote style. For example, <body type='terminate' condition='x'/> gives true, while
        // <body><iq type='terminate'/></body> gives false.
        val body = Regex("<body\\b[^>]*>").find(responseText)?.value ?: return false
        return Regex("""\stype=['"]terminate['"]""").containsMatchIn(body)
    }

    private fun parseAndDispatchStanzas(bodyXml: String) {
        // A reply with no markup at all is dropped without reaching the listener.
        if (!bodyXml.contains("<")) return
        // Matches either a self-closing element or a paired one; the match ends at the closing tag
        // with the same name that balances it.
        val regex = "<(message|presence|iq|stream:features|features|success|failure)(?=[\\s/>])(?:[^>]*?/>|[^>]*>[\\s\\S]*?</\\1>)".toRegex()
        val matches = findStanzas(regex, bodyXml)
        // When findStanzas returns nothing, as for an empty <body .../> poll reply, the whole body
        // is handed to the listener as one piece.
        if (matches.isEmpty()) {
            listener?.onStanzaReceived(bodyXml)
        } else {
            for (m in matches) {
                listener?.onStanzaReceived(m)
            }
        }
    }

    /**
     * Internal HTTP post execution driver.
     */
    private suspend fun executePost(payload: String, timeoutMs: Long? = null): String {
        // Outgoing bytes are counted as UTF-8 before the request is sent, so posts that later fail
        // are still included in bytesUp.
        val payloadSize = payload.encodeToByteArray().size
        _bytesUp.update { it + payloadSize }
        val url = endpointUrl
        val startT = currentTimeMillis()
        val logPayload = if (payload.length > 80) payload.take(80) + "..." else payload
        BridgeLog.d("BridgeBOSH", "--> POST $url (len=$payloadSize): $logPayload")

        // A timeout is applied only when one is given. Poll requests and the disconnect terminate
        // rely on the client's defaults.
        val response = httpClient.post(url) {
            if (timeoutMs != null) {
                timeout {
                    requestTimeoutMillis = timeoutMs
                    socketTimeoutMillis = timeoutMs
                }
            }
            contentType(ContentType.Text.Xml)
            // Browser-like headers, plus X-Forwarded-* headers.
            headers {
                append(io.ktor.http.HttpHeaders.UserAgent, "Mozilla/5.0 (Linux; Android 14; Pixel 7 Build/UQ1A.240205.002) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36")
                append(io.ktor.http.HttpHeaders.Accept, "text/xml, text/html, application/xhtml+xml, text/plain, */*")
                append(io.ktor.http.HttpHeaders.AcceptLanguage, "ru-RU,ru;q=0.9,en-US;q=0.8,en;q=0.7")
                // These two headers use currentHost even when customEndpoint sets a different URL.
                append(io.ktor.http.HttpHeaders.Origin, "https://$currentHost")
                append(io.ktor.http.HttpHeaders.Referrer, "https://$currentHost/")
                // Browser client-hint and fetch-metadata headers
                append("Sec-Ch-Ua", "\"Chromium\";v=\"130\", \"Google Chrome\";v=\"130\"")
                append("Sec-Ch-Ua-Mobile", "?1")
                append("Sec-Ch-Ua-Platform", "\"Android\"")
                append("Sec-Fetch-Dest", "empty")
                append("Sec-Fetch-Mode", "cors")
                append("Sec-Fetch-Site", "same-origin")
                append("X-Forwarded-Proto", "https")
                append("X-Forwarded-Port", "443")
                append("X-Forwarded-Ssl", "on")
            }
            setBody(payload)
            method = HttpMethod.Post
        }
        val elapsed = currentTimeMillis() - startT
        // The body is read before the status check, so error bodies are logged and carried in the
        // exception. bytesDown counts the decoded text re-encoded as UTF-8.
        val responseText = response.bodyAsText()
        _bytesDown.update { it + responseText.encodeToByteArray().size }
        val logResp = if (responseText.length > 80) responseText.take(80) + "..." else responseText
        BridgeLog.d("BridgeBOSH", "<-- ${response.status} in ${elapsed}ms (len=${responseText.length}): $logResp")
        // Non-2xx statuses surface as BoshHttpException so callers can treat them as session loss.
        val status = response.status.value
        // Every BOSH caller depends on this exception: the poll loop ends the session on it, and
        // the other callers report it as a failure.
        if (status !in 200..299) throw BoshHttpException(status, responseText)
        return responseText
    }

    /**
     * Sends the bytes as a PUT with the given content type and returns whether the status was 2xx.
     * Any exception is logged and turned into false, except cancellation, which is rethrown.
     */
    override suspend fun uploadFile(url: String, bytes: ByteArray, contentType: String): Boolean {
        return try {
            BridgeLog.d("BridgeUpload", "Uploading ${bytes.size} bytes to $url (contentType: $contentType)...")
            // Per-upload timeout proportional to size: floor 120 s plus 60 s per 2 MB of payload.
            val baseTimeout = 120_000L
            // Each whole 2 MB adds 60 s, with the remainder dropped by integer division. A 5 MB
            // file, 5242880 / 2097152 = 2, gets 120000 + 120000 = 240000 ms, while any file under
            // 2 MB gets 120000 ms.
            val timeoutMs = baseTimeout + (maxOf(0L, bytes.size.toLong() / (1024L * 1024L * 2L)) * 60_000L)
            val response = httpClient.request(url) {
                this.timeout {
                    requestTimeoutMillis = timeoutMs
                    socketTimeoutMillis = 60_000L
                }
                this.setBody(bytes)
                // A content type string that ContentType.parse rejects throws here and ends in the
                // catch below as false.
                contentType(ContentType.parse(contentType))
                method = HttpMethod.Put
            }
            val success = response.status.value in 200..299
            if (success) {
                // Uploaded bytes count toward bytesUp only on success, unlike BOSH posts, which
                // are counted before sending.
                _bytesUp.update { it + bytes.size }
                BridgeLog.i("BridgeUpload", "File upload SUCCESS (status: ${response.status.value})")
            } else {
                val respText = response.bodyAsText()
                BridgeLog.e("BridgeUpload", "File upload FAILED (status: ${response.status.value}): ${respText.take(200)}")
            }
            success
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpload", "File upload Exception: ${e.message}")
            false
        }
    }

    /**
     * Returns the raw bytes on a 2xx status and null on any other status or on an exception.
     * Cancellation is rethrown.
     */
    override suspend fun downloadFile(url: String): ByteArray? {
        return try {
            val response = httpClient.request(url) {
                // Timeouts for slow downloads (3 minutes request, 60s socket)
                timeout {
                    requestTimeoutMillis = 180_000L
                    socketTimeoutMillis = 60_000L
                }
                method = HttpMethod.Get
            }
            if (response.status.value in 200..299) {
                // The body is read only on success, and its byte length, not a decoded text, is
                // what bytesDown counts.
                val bytes = response.readRawBytes()
                _bytesDown.update { it + bytes.size }
                bytes
            } else {
                BridgeLog.e("BridgeUpload", "File download FAILED (status: ${response.status.value})")
                null
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            BridgeLog.e("BridgeUpload", "File download Exception: ${e.message}")
            null
        }
    }

    /**
     * This method does not suspend, so it can be called from disconnect() without a coroutine. The
     * terminate it sends runs in the background and is never awaited.
     */
    private fun disconnectInternal() {
        val activeSid = sid
        // Invalidate every in-flight response belonging to the session being discarded, so a
        // late response from the old poll/send coroutine is recognized as stale instead of
        // clobbering the next session's state.
        sessionGeneration++
        isConnected = false
        // isConnected is already false before the cancel, so even a poll iteration that is still
        // running fails its loop condition afterwards.
        pollJob?.cancel()
        pollJob = null

        if (activeSid != null) {
            // The rid is captured before the reset below, so the terminate carries the old
            // session's next rid rather than a value from the new base.
            val termRid = rid + 1L
            scope.launch {
                val termBody = "<body rid='$termRid' sid='$activeSid' type='terminate' xmlns='http://jabber.org/protocol/httpbind'/>"
                try {
                    executePost(termBody)
                } catch (_: Exception) {
                }
            }
        }

        sid = null
        // The new random base for rid is used by the next connect().
        rid = currentTimeMillis() and 0xFFFFFF
    }

    /**
     * Runs without connectMutex. It can therefore cut short a connect() that is waiting for its
     * init reply; the generation bump makes that reply stale.
     */
    override fun disconnect() {
        BridgeLog.i("BridgeBOSH", "disconnect() called (activeSid=${sid})")
        disconnectInternal()
    }

    override fun setListener(listener: XmppTransportListener) {
        // Only one listener is kept, and setting another replaces it. Events raised before any
        // listener is set are dropped, since every call site uses listener?.
        this.listener = listener
    }
}
