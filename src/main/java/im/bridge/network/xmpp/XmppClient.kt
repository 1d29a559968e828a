/*
 * Runs one XMPP session over the injected transport and turns its traffic into state and event
 * flows. login and registerAccount hold sessionMutex, close any earlier session, connect and wait
 * on a deferred that the handlers complete. Stream features start SASL PLAIN, <success> restarts
 * the stream, and the next features start bind, roster, carbons, presence and OMEMO setup. The
 * listener resolves IQ results against pendingIq and queues all other stanzas in inbox, which one
 * coroutine drains in order. Messages go out only OMEMO-encrypted.
 */
package im.bridge.network.xmpp

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.crypto.omemo.OmemoService
import im.bridge.currentTimeMillis
import im.bridge.database.ChatConversation
import im.bridge.database.ChatForm
import im.bridge.database.ChatRepository
import im.bridge.database.FormField
import im.bridge.database.submitFormChoice
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.encoding.Base64

/**
 * One XMPP account session over [transport] (WebSocket first, BOSH after repeated failures):
 * SASL PLAIN login, in-band registration, roster and presence, messages with OMEMO, group chats,
 * HTTP upload and Jingle call signalling. Incoming traffic is published as flows.
 */
class XmppClient(
    val transport: XmppTransport = FallbackXmppTransport(),
) {
    /**
     * SupervisorJob keeps a failing background task, such as bind or an avatar fetch, from
     * cancelling the inbox consumer and the other tasks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _connectionStatus = MutableStateFlow(XmppConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<XmppConnectionStatus> = _connectionStatus.asStateFlow()

    /**
     * Starts true and is refreshed from each features stanza that arrives before sign-in.
     */
    private val registrationSupported = MutableStateFlow(true)

    /** The bare JID of the signed-in account ("" before the first login). */
    @Volatile
    var currentUserJid: String = ""
        /**
         * Set to the lowercased bare JID at the start of each login; closeSession does not clear
         * it.
         */
        private set

    /** The account's local part; it is also our nick in group chats. */
    val ownNick: String get() = currentUserJid.substringBefore("@")

    /** The account's domain; group chats live at conference.<domain>. */
    val mucDomain: String get() = currentUserJid.substringAfter("@")

    /** OMEMO for the signed-in account, set once the session is bound. */
    @Volatile
    var omemo: OmemoService? = null
        private set

    /** Members (bare JIDs) of a group chat, used to encrypt group messages to every member. */
    var roomMembersProvider: (String) -> List<String> = { emptyList() }

    private val _roster = MutableStateFlow<List<XmppContact>>(emptyList())
    val roster: StateFlow<List<XmppContact>> = _roster.asStateFlow()

    private val _presences = MutableStateFlow<Map<String, XmppPresence>>(emptyMap())

    /** The last presence of each contact, by bare JID. */
    val presences: StateFlow<Map<String, XmppPresence>> = _presences.asStateFlow()

    /**
     * Internal, so code elsewhere in the module can also emit here. These flows have no replay:
     * with no collector, emitted items are lost. When 64 items are waiting for a slow collector,
     * emit suspends and so stalls the single inbox consumer.
     */
    internal val _incomingMessages = MutableSharedFlow<XmppIncomingMessage>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<XmppIncomingMessage> = _incomingMessages.asSharedFlow()

    private val _chatStates = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)

    /** (bare JID, chat state) — "composing", "paused", "active"… (XEP-0085). */
    val chatStates: SharedFlow<Pair<String, String>> = _chatStates.asSharedFlow()

    private val _deliveryReceipts = MutableSharedFlow<XmppDeliveryReceipt>(extraBufferCapacity = 64)
    val deliveryReceipts: SharedFlow<XmppDeliveryReceipt> = _deliveryReceipts.asSharedFlow()

    private val _readReceipts = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 64)

    /** (bare JID, id of the message the peer has displayed) — XEP-0333. */
    val readReceipts: SharedFlow<Pair<String, String>> = _readReceipts.asSharedFlow()

    private val _incomingReactions = MutableSharedFlow<Triple<String, String, List<String>>>(extraBufferCapacity = 64)

    /** (sender bare JID, target message id, the sender's full emoji set) — XEP-0444. */
    val incomingReactions: SharedFlow<Triple<String, String, List<String>>> = _incomingReactions.asSharedFlow()

    private val _roomMessages = MutableSharedFlow<XmppMuc.GroupMessage>(extraBufferCapacity = 64)
    val roomMessages: SharedFlow<XmppMuc.GroupMessage> = _roomMessages.asSharedFlow()

    private val _roomInvites = MutableSharedFlow<XmppMuc.Invite>(extraBufferCapacity = 16)
    val roomInvites: SharedFlow<XmppMuc.Invite> = _roomInvites.asSharedFlow()

    private val _roomPresences = MutableSharedFlow<XmppMuc.RoomPresence>(extraBufferCapacity = 64)
    val roomPresences: SharedFlow<XmppMuc.RoomPresence> = _roomPresences.asSharedFlow()

    private val _roomChanges = MutableSharedFlow<String>(extraBufferCapacity = 16)

    /** Bare JIDs of rooms whose membership changed. */
    val roomChanges: SharedFlow<String> = _roomChanges.asSharedFlow()

    private val _avatarUpdates = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)

    /** (bare JID, avatar URL or data:image URI). */
    val avatarUpdates: SharedFlow<Pair<String, String>> = _avatarUpdates.asSharedFlow()

    private val _incomingCalls = MutableSharedFlow<XmppIncomingCall>(extraBufferCapacity = 8)
    val incomingCalls: SharedFlow<XmppIncomingCall> = _incomingCalls.asSharedFlow()

    private val _jingleSignals = MutableSharedFlow<XmppJingleSignal>(extraBufferCapacity = 64)
    val jingleSignals: SharedFlow<XmppJingleSignal> = _jingleSignals.asSharedFlow()

    // ── Session state ──
    private val sessionMutex = Mutex()
    /**
     * The password is kept for the SASL step that onSessionFeatures runs later. domain is reused
     * for the stream restart after <success> and for upload service discovery.
     */
    private var password = ""
    private var domain = ""

    @Volatile
    private var authenticated = false

    /**
     * Set only while closeSession runs, so a transport disconnect reported during it shows
     * DISCONNECTED instead of ERROR.
     */
    @Volatile
    private var userDisconnect = false
    /**
     * login sets loginWaiter and registerAccount sets featuresWaiter; both are resolved from the
     * stanza handlers and are null outside those calls.
     */
    private var loginWaiter: CompletableDeferred<Boolean>? = null
    private var featuresWaiter: CompletableDeferred<String>? = null
    /**
     * Maps an IQ id to the waiter of sendIqAwait. The entry is removed on reply, timeout, send
     * failure or disconnect.
     */
    private val pendingIq = ConcurrentHashMap<String, CompletableDeferred<String>>()
    /**
     * Maps a room's bare JID to the pending joinRoom waiter. Our own reflected presence or an
     * error presence from that room completes it.
     */
    private val roomJoins = ConcurrentHashMap<String, CompletableDeferred<XmppMuc.RoomPresence>>()
    /**
     * Maps room bare JID to occupant nick to real JID, learned from room presences. It is used to
     * find whose OMEMO keys decrypt a group message.
     */
    private val roomNicks = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val avatarUrls = ConcurrentHashMap<String, String>()
    /**
     * Ids that sendMessage handed to the transport; nothing in this class removes them.
     */
    private val sentEncrypted = ConcurrentHashMap.newKeySet<String>()
    /**
     * Message id to the reason its send was refused; sending the same id again removes the entry
     * first.
     */
    private val blockReasons = ConcurrentHashMap<String, String>()
    private var uploadService: String? = null
    /**
     * The last presence values, sent again after bind and after an avatar change.
     */
    private var presenceShow = "chat"
    private var presenceStatus = "Bridge KMP Active"
    private var presenceNick = ""
    private var avatarHash: String? = null

    // Stanzas other than IQ results are handled in arrival order by one consumer.
    private val inbox = Channel<String>(Channel.UNLIMITED)

    /**
     * Bridges transport events into session state and the inbox.
     */
    private val listener = object : XmppTransportListener {
        override fun onTransportConnected() {
            BridgeLog.i(TAG, "Transport connected")
            transport.startPolling()
        }

        override fun onTransportDisconnected(reason: String?) {
            BridgeLog.w(TAG, "Transport disconnected: $reason")
            // A drop fails a login in progress, cancels a registration waiting for features, and
            // cancels all pending IQ and room-join waiters, so none of them sits out its timeout.
            loginWaiter?.complete(false)
            featuresWaiter?.cancel()
            failPending()
            authenticated = false
            // A drop during closeSession counts as a user disconnect; any other drop counts as an
            // error.
            _connectionStatus.value =
                if (userDisconnect) XmppConnectionStatus.DISCONNECTED else XmppConnectionStatus.ERROR
        }

        override fun onStanzaReceived(stanzaXml: String) {
            // IQ results complete their waiters at once, so a handler awaiting one never blocks
            // the inbox that would deliver it.
            if (stanzaXml.startsWith("<iq") && completeIq(stanzaXml)) return
            // trySend on an unlimited channel fails only if the channel is closed, which nothing
            // here does, so no stanza is dropped.
            inbox.trySend(stanzaXml)
        }
    }

    init {
        transport.setListener(listener)
        // The single consumer handles stanzas one after another. A handler that suspends, on emit
        // or on a network call, holds up every later stanza; only IQ results bypass this queue.
        scope.launch { for (xml in inbox) handleStanza(xml) }
    }

    // ── Session ──

    fun isRegistrationSupported(): StateFlow<Boolean> = registrationSupported.asStateFlow()

    /** Starts a login in the background; the result shows in [connectionStatus]. */
    fun connect(jid: String, password: String, host: String, port: Int) {
        // Runs in scope, so the caller returns at once; the Boolean result of login is not kept.
        scope.launch { login(jid, password, host, port) }
    }

    /** Connects, authenticates with SASL PLAIN and binds; true once the session is online. */
    suspend fun login(jid: String, password: String, host: String, port: Int): Boolean = sessionMutex.withLock {
        val bare = jid.substringBefore("/").trim().lowercase()
        if (!bare.contains("@")) return false
        // closeSession sets DISCONNECTED, which CONNECTING then replaces below.
        closeSession()
        currentUserJid = bare
        this.password = password
        domain = bare.substringAfter("@")
        val waiter = CompletableDeferred<Boolean>()
        loginWaiter = waiter
        _connectionStatus.value = XmppConnectionStatus.CONNECTING
        // A blank host means connecting to the account domain itself.
        transport.connect(host.ifBlank { domain }, port, domain)
        // bindSession completes the waiter with true. A SASL failure, a failed bind or a transport
        // drop completes it with false. With no answer in 30 s the login counts as failed.
        val ok = withTimeoutOrNull(LOGIN_TIMEOUT_MS) { waiter.await() } ?: false
        loginWaiter = null
        if (!ok) {
            BridgeLog.w(TAG, "Login of $bare failed")
            // Tears down the half-open stream first; ERROR is set after it, so it replaces
            // closeSession's DISCONNECTED.
            closeSession()
            _connectionStatus.value = XmppConnectionStatus.ERROR
        }
        ok
    }

    /** Registers [jid] (or its local part at [host]) in band, then logs in. */
    suspend fun register(jid: String, password: String, host: String, port: Int): Boolean {
        val user = jid.substringBefore("@").trim()
        val accountDomain = if (jid.contains("@")) jid.substringAfter("@").trim() else host
        val result = registerAccount(user, password, accountDomain, host, port)
        // A registration failure is thrown to the caller, not returned. Only success goes on to
        // log in, with the same host and port.
        result.exceptionOrNull()?.let { throw it }
        return login("$user@$accountDomain", password, host, port)
    }

    /** XEP-0077 in-band registration on a fresh stream; the stream is closed afterwards. */
    suspend fun registerAccount(username: String, password: String, domain: String, host: String, port: Int): Result<String> =
        sessionMutex.withLock {
            // Registration needs a fresh stream, so any signed-in session ends here.
            closeSession()
            val features = CompletableDeferred<String>()
            // With featuresWaiter set, onSessionFeatures hands the first features stanza here
            // instead of starting SASL.
            featuresWaiter = features
            _connectionStatus.value = XmppConnectionStatus.CONNECTING
            transport.connect(host.ifBlank { domain }, port, domain)
            val result = try {
                val offered = withTimeoutOrNull(LOGIN_TIMEOUT_MS) { features.await() }
                when {
                    offered == null -> Result.failure(Exception("Сервер не отвечает"))
                    !XmppXmlCodec.isRegistrationSupported(offered) ->
                        Result.failure(Exception("Регистрация на этом сервере закрыта администратором"))
                    else -> {
                        // The registration form query goes out first; its reply, or a timeout, is
                        // ignored.
                        sendIqAwait(XmppForms.newId("reg_q").let { it to XmppXmlCodec.buildRegisterQueryStanza(it, domain) })
                        val id = XmppForms.newId("reg")
                        val done = CompletableDeferred<Result<String>>()
                        // The submit runs in its own coroutine in scope and reports through done,
                        // which is handed to awaitRegisterResult while the mutex is still held.
                        scope.launch {
                            val reply = sendIqAwait(id, XmppXmlCodec.buildRegisterSubmitStanza(id, domain, username, password))
                            done.complete(
                                when {
                                    reply == null -> Result.failure(Exception("Сервер не ответил на регистрацию"))
                                    // Success is judged on the reply to this submit id.
                                    XmppXmlCodec.isRegistrationSuccess(reply, id) -> Result.success("$username@$domain")
                                    else -> Result.failure(Exception(XmppXmlCodec.parseRegistrationError(reply) ?: "Ошибка регистрации на сервере"))
                                }
                            )
                        }
                        awaitRegisterResult(done)
                    }
                }
            } catch (e: Exception) {
                Result.failure(e)
            } finally {
                // Cleared in finally, so the next login's features start SASL again.
                featuresWaiter = null
            }
            // The registration stream is closed whatever the result; register then logs in on a
            // new stream.
            closeSession()
            result
        }

    fun disconnect() {
        // closeSession waits for the mutex, so it may run only after a login in progress has
        // finished.
        scope.launch { sessionMutex.withLock { closeSession() } }
        // DISCONNECTED is shown at once, before the queued closeSession runs.
        _connectionStatus.value = XmppConnectionStatus.DISCONNECTED
    }

    private suspend fun closeSession() {
        // Unavailable presence is sent only if a session was signed in.
        if (authenticated) transport.sendStanza("<presence type='unavailable' xmlns='jabber:client'/>")
        // userDisconnect brackets transport.disconnect, so the listener reports this drop as
        // DISCONNECTED rather than ERROR.
        userDisconnect = true
        authenticated = false
        transport.disconnect()
        failPending()
        // Occupant nicks belong to the session; pendingIq and roomJoins are emptied by failPending
        // just above.
        roomNicks.clear()
        _connectionStatus.value = XmppConnectionStatus.DISCONNECTED
        userDisconnect = false
    }

    private fun failPending() {
        // Cancelled waiters make sendIqAwait and joinRoom return null instead of waiting for their
        // timeouts.
        pendingIq.values.forEach { it.cancel() }
        pendingIq.clear()
        roomJoins.values.forEach { it.cancel() }
        roomJoins.clear()
    }

    /** XEP-0199 ping; false when the server does not answer. */
    suspend fun pingNow(): Boolean {
        val id = XmppForms.newId("ping")
        return sendIqAwait(id, XmppXmlCodec.buildPingStanza(id)) != null
    }

    /** Sends an IQ and waits for its result or error stanza; null on timeout or disconnect. */
    suspend fun sendIqAwait(id: String, xml: String): String? {
        // The waiter is registered before the send, so a reply that arrives at once still finds
        // it.
        val waiter = CompletableDeferred<String>()
        pendingIq[id] = waiter
        // If the transport refuses the stanza, the call returns null without waiting.
        if (!transport.sendStanza(xml)) {
            pendingIq.remove(id)
            return null
        }
        return try {
            // completeIq resolves the waiter straight from onStanzaReceived; the wait ends after
            // 20 s.
            withTimeoutOrNull(IQ_TIMEOUT_MS) { awaitIqResult(waiter) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation caused by failPending cancelling our waiter becomes null; cancellation
            // of the calling coroutine itself is rethrown.
            if (!waiter.isCancelled) throw e
            null
        } finally {
            // Removed after a timeout too, so a late reply finds no waiter, goes to the inbox, and
            // is dropped by handleIq because its type is not get or set.
            pendingIq.remove(id)
        }
    }

    private suspend fun sendIqAwait(request: Pair<String, String>): String? = sendIqAwait(request.first, request.second)

    private fun completeIq(xml: String): Boolean {
        // Only result and error IQs with a waiting id are consumed here. get and set requests and
        // unmatched replies return false and are queued in the inbox.
        val type = XmppXmlCodec.extractAttribute(openTag(xml), "type")
        if (type != "result" && type != "error") return false
        val id = XmppXmlCodec.extractAttribute(openTag(xml), "id") ?: return false
        return pendingIq.remove(id)?.complete(xml) ?: false
    }

    private suspend fun onSessionFeatures(xml: String) {
        // Only the features before sign-in offer registration; the stream after it never does.
        if (!authenticated) registrationSupported.value = XmppXmlCodec.isRegistrationSupported(xml)
        // During registerAccount the features stanza only resolves its waiter.
        featuresWaiter?.let { it.complete(xml); return }
        if (!authenticated) {
            // Features that arrive with no login waiting start nothing.
            if (loginWaiter == null) return
            _connectionStatus.value = XmppConnectionStatus.AUTHENTICATING
            // Authenticates with the local part of the account JID and the stored password.
            transport.sendStanza(XmppXmlCodec.buildSaslPlainAuth(currentUserJid.substringBefore("@"), "", password))
        } else if (xml.contains("urn:ietf:params:xml:ns:xmpp-bind")) {
            // Launched, so the inbox keeps draining while the bind, roster and OMEMO steps wait on
            // the network.
            scope.launch { bindSession() }
        }
    }

    private suspend fun bindSession() {
        val id = XmppForms.newId("bind")
        val bound = sendIqAwait(id, XmppXmlCodec.buildBindStanza(id))
        // A missing or error bind reply fails the login; status is left for login to set.
        if (bound == null || bound.contains("type='error'") || bound.contains("type=\"error\"")) {
            loginWaiter?.complete(false)
            return
        }
        BridgeLog.i(TAG, "Bound ${XmppXmlCodec.extractTagContent(bound, "jid")}")
        val rosterId = XmppForms.newId("roster")
        // The roster is replaced only when the fetch is answered; a timeout keeps the previous
        // list.
        sendIqAwait(rosterId, XmppXmlCodec.buildRosterGetStanza(rosterId))?.let {
            _roster.value = XmppXmlCodec.parseRosterItems(it)
        }
        val carbonsId = XmppForms.newId("carbons")
        // Carbons are enabled without waiting; the reply goes through the inbox and is ignored.
        transport.sendStanza("<iq type='set' id='$carbonsId' xmlns='jabber:client'><enable xmlns='urn:xmpp:carbons:2'/></iq>")
        transport.sendStanza(XmppXmlCodec.buildPresenceStanza(presenceShow, presenceStatus, presenceNick, avatarHash))
        // OMEMO is set up before CONNECTED is published, so omemo is already assigned when callers
        // see CONNECTED, unless serviceFor returned null.
        omemo = OmemoRuntime.serviceFor(currentUserJid, StanzaIqSender(this))?.also { it.onConnected() }
        // CONNECTED is set before the waiter completes, so login returns true only after the
        // status has changed.
        _connectionStatus.value = XmppConnectionStatus.CONNECTED
        loginWaiter?.complete(true)
    }

    // ── Incoming stanzas ──

    private suspend fun handleStanza(xml: String) {
        try {
            when {
                // Features are matched anywhere in the text and are checked before the other
                // stanza kinds.
                xml.contains("<stream:features") || xml.contains("<features") -> onSessionFeatures(xml)
                xml.startsWith("<success") -> {
                    // After SASL success XMPP requires a new stream on the same connection.
                    authenticated = true
                    transport.restartStream(domain)
                }
                xml.startsWith("<failure") -> {
                    BridgeLog.w(TAG, "SASL failure: ${xml.take(200)}")
                    // A SASL failure ends login with false; login itself then closes the session.
                    loginWaiter?.complete(false)
                }
                xml.startsWith("<iq") -> handleIq(xml)
                xml.startsWith("<message") -> handleMessage(xml)
                xml.startsWith("<presence") -> handlePresence(xml)
            }
        } catch (e: Exception) {
            // Exceptions from a handler are logged and swallowed, so one bad stanza does not stop
            // the inbox loop.
            BridgeLog.e(TAG, "Failed to handle stanza: ${e.message}", e)
        }
    }

    private suspend fun handleIq(xml: String) {
        val head = openTag(xml)
        val type = XmppXmlCodec.extractAttribute(head, "type")
        // Only requests are answered; stray results and errors end here.
        if (type != "get" && type != "set") return
        val id = XmppXmlCodec.extractAttribute(head, "id") ?: return
        val from = XmppXmlCodec.extractAttribute(head, "from")
        // The reply goes back to the sender's address; without a from attribute it carries no to.
        val toAttr = if (from != null) " to='${XmppXmlCodec.escapeXml(from)}'" else ""
        // Pings, roster pushes and parsable Jingle IQs are acknowledged with a result. Every other
        // get or set gets a service-unavailable error, since XMPP expects a reply to each request.
        val handled = when {
            xml.contains("urn:xmpp:ping") -> true
            xml.contains("jabber:iq:roster") -> {
                applyRosterPush(XmppXmlCodec.parseRosterItems(xml))
                true
            }
            xml.contains("urn:xmpp:jingle:1") -> {
                // A Jingle IQ counts as handled only if it parses.
                XmppXmlCodec.parseJingleStanza(xml)?.let { onJingleSignal(it) } != null
            }
            else -> false
        }
        val reply = if (handled) "<iq type='result' id='${XmppXmlCodec.escapeXml(id)}'$toAttr xmlns='jabber:client'/>"
        else "<iq type='error' id='${XmppXmlCodec.escapeXml(id)}'$toAttr xmlns='jabber:client'>" +
            "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>"
        transport.sendStanza(reply)
    }

    private fun applyRosterPush(items: List<XmppContact>) {
        // Each pushed item replaces any entry with the same JID, compared case-insensitively, and
        // subscription 'remove' deletes it. Example: roster [a, b] with push [b remove, c both]
        // gives [a, c].
        val next = _roster.value.toMutableList()
        for (item in items) {
            next.removeAll { it.jid.equals(item.jid, ignoreCase = true) }
            if (item.subscription != "remove") next.add(item)
        }
        _roster.value = next
    }

    private suspend fun onJingleSignal(signal: XmppJingleSignal) {
        _jingleSignals.emit(signal)
        // A Jingle IQ session-initiate and a Jingle Message propose both raise an incoming call;
        // other actions go only to jingleSignals.
        if (signal.action == "session-initiate" || signal.action == "propose") {
            _incomingCalls.emit(XmppIncomingCall(signal.fromJid, signal.sessionId, signal.isVideo, signal.rawXml, signal.sdp))
        }
    }

    private suspend fun handleMessage(xml: String) {
        val head = openTag(xml)
        val type = XmppXmlCodec.extractAttribute(head, "type")
        val from = XmppXmlCodec.extractAttribute(head, "from").orEmpty()
        val bareFrom = from.substringBefore("/").lowercase()
        // Error messages are logged and dropped.
        if (type == "error") {
            BridgeLog.w(TAG, "Message error from $from: ${xml.take(200)}")
            return
        }
        // XEP-0280 carbons: the forwarded copy is handled as our own (sent) or as incoming.
        if (xml.contains("urn:xmpp:carbons:2") && bareFrom == currentUserJid) {
            // The forwarded message is taken from the second '<message' to the end of the text;
            // without one there is nothing to handle.
            val inner = xml.indexOf("<message", 1).takeIf { it > 0 }?.let { xml.substring(it) } ?: return
            if (xml.contains("<sent")) {
                // A sent carbon is our own outgoing message, and its peer is the 'to' address
                // without resource.
                val to = XmppXmlCodec.extractAttribute(openTag(inner), "to")?.substringBefore("/")?.lowercase() ?: return
                onChatMessage(inner, ownCarbonTo = to)
            } else {
                // A received carbon is handled in full, as if it had been delivered directly.
                handleMessage(inner)
            }
            return
        }
        // PubSub events are used only for OMEMO device lists; other event nodes end here.
        if (xml.contains("http://jabber.org/protocol/pubsub#event")) {
            if (xml.contains(OmemoService.DEVICE_LIST_NODE)) omemo?.onDevicelistUpdate(bareFrom, xml)
            return
        }
        // Invites and membership notices are consumed before the type checks, so they never reach
        // the chat or group handlers.
        XmppMuc.parseInvite(xml)?.let { _roomInvites.emit(it); return }
        if (XmppMuc.isMembershipNotice(xml)) {
            _roomChanges.emit(bareFrom)
            return
        }
        if (xml.contains("urn:xmpp:jingle-message:0")) {
            XmppXmlCodec.parseJingleMessage(xml)?.let { onJingleSignal(it) }
            return
        }
        if (type == "groupchat") {
            onGroupMessage(xml, from)
            return
        }
        // Receipts, displayed markers and reactions each end handling; only a stanza that none of
        // them matches is treated as a chat message.
        XmppXmlCodec.parseDeliveryReceipt(xml)?.let { _deliveryReceipts.emit(it); return }
        XmppXmlCodec.parseChatMarkerDisplayed(xml)?.let { _readReceipts.emit(it); return }
        XmppXmlCodec.parseReactionStanza(xml)?.let { _incomingReactions.emit(it); return }
        onChatMessage(xml, ownCarbonTo = null)
    }

    private suspend fun onChatMessage(xml: String, ownCarbonTo: String?) {
        val from = XmppXmlCodec.extractAttribute(openTag(xml), "from").orEmpty()
        val bareFrom = from.substringBefore("/").lowercase()
        val service = omemo
        // Encrypted messages skip chat-state parsing.
        if (service != null && service.isOmemoMessage(xml)) {
            // base is the fallback for when the stanza itself does not parse; only the failure
            // notice uses it.
            val base = XmppXmlCodec.parseIncomingMessage(xml) ?: XmppIncomingMessage(
                id = XmppXmlCodec.extractAttribute(openTag(xml), "id") ?: "msg_${currentTimeMillis()}",
                fromJid = bareFrom, body = "", timestamp = currentTimeMillis(),
            )
            when (val result = service.decrypt(xml, bareFrom)) {
                is OmemoService.DecryptResult.Message -> {
                    // The decrypted text is escaped and put back as the stanza's <body> in place
                    // of the fallback body, so the normal parser reads the rest of the stanza with
                    // the real text.
                    val plain = XmppXmlCodec.parseIncomingMessage(
                        xml.replace(Regex("<body>[\\s\\S]*?</body>"), "")
                            .replaceFirst("</message>", "<body>${XmppXmlCodec.escapeXml(result.body)}</body></message>")
                    ) ?: return
                    sendReceiptIfRequested(plain, from, ownCarbonTo)
                    _incomingMessages.emit(plain.copy(encrypted = true, ownCarbonTo = ownCarbonTo))
                }
                is OmemoService.DecryptResult.KeyTransport -> Unit
                is OmemoService.DecryptResult.Failed -> {
                    BridgeLog.w(TAG, "OMEMO decrypt from $bareFrom failed: ${result.reason}")
                    // healAndSendKeyTransport runs in the background, and only for messages from
                    // others, never for our own carbons.
                    if (ownCarbonTo == null) scope.launch { healAndSendKeyTransport(service, bareFrom, result, this@XmppClient) }
                    // The user sees a system message in place of the unreadable one.
                    _incomingMessages.emit(
                        base.copy(body = "🔒 Не удалось расшифровать сообщение OMEMO: ${result.reason}", encrypted = true,
                            isSystemMessage = true, oobUrl = null, ownCarbonTo = ownCarbonTo)
                    )
                }
            }
            return
        }
        val state = CHAT_STATES.firstOrNull { xml.contains("<$it") && xml.contains("http://jabber.org/protocol/chatstates") }
        // Chat states from our own carbons describe us, so they are not reported.
        if (state != null && ownCarbonTo == null) _chatStates.emit(bareFrom to state)
        val message = XmppXmlCodec.parseIncomingMessage(xml) ?: return
        // Receipts go only to other senders, only when requested, and only to a non-blank address.
        sendReceiptIfRequested(message, from, ownCarbonTo)
        _incomingMessages.emit(message.copy(ownCarbonTo = ownCarbonTo))
    }

    private suspend fun sendReceiptIfRequested(message: XmppIncomingMessage, from: String, ownCarbonTo: String?) {
        if (message.receiptRequested && ownCarbonTo == null && from.isNotBlank()) {
            transport.sendStanza(XmppXmlCodec.buildReceiptStanza(from, message.id, XmppForms.newId("rcpt")))
        }
    }

    private suspend fun onGroupMessage(xml: String, from: String) {
        val room = from.substringBefore("/").lowercase()
        val nick = from.substringAfter("/", "")
        // The occupant's real JID, known only if its room presence carried one; it picks the
        // sender's OMEMO keys.
        val sender = roomNicks[room]?.get(nick)
        XmppXmlCodec.parseReactionStanza(xml)?.let { (_, target, emojis) ->
            _incomingReactions.emit(Triple(sender ?: from, target, emojis))
            return
        }
        val message = XmppMuc.parseGroupMessage(xml) ?: return
        val service = omemo
        // Without OMEMO, or for a plain stanza, only messages with a body are passed on.
        if (service == null || !service.isOmemoMessage(xml)) {
            // The room's subject, status notices and chat states carry no body: they are no chat messages.
            if (message.body.isNotBlank()) _roomMessages.emit(message)
            return
        }
        // Without a known real JID there is no decryption, and the message is shown as
        // undecryptable with its fallback body.
        val result = if (sender != null) service.decrypt(xml, sender) else null
        val decrypted = when (result) {
            is OmemoService.DecryptResult.Message -> message.copyWith(result.body, undecryptable = false)
            is OmemoService.DecryptResult.KeyTransport -> return
            else -> message.copyWith(message.body, undecryptable = true)
        }
        _roomMessages.emit(decrypted)
    }

    /**
     * Rebuilds the message as encrypted with the given body and copies every other field.
     */
    private fun XmppMuc.GroupMessage.copyWith(body: String, undecryptable: Boolean) = XmppMuc.GroupMessage(
        room = room, nick = nick, id = id, body = body, timestamp = timestamp, subject = subject,
        encrypted = true, undecryptable = undecryptable, replyToId = replyToId, replaceId = replaceId,
    )

    private suspend fun handlePresence(xml: String) {
        // Room presences are handled first and never reach the contact presence logic.
        XmppMuc.parsePresence(xml)?.let { p ->
            val nicks = roomNicks.getOrPut(p.room) { ConcurrentHashMap() }
            val realJid = p.occupant?.jid
            // Leaving removes the nick and joining with a visible real JID records it; a presence
            // without a real JID leaves the map unchanged.
            if (p.unavailable) nicks.remove(p.nick) else if (realJid != null) nicks[p.nick] = realJid
            // Our own reflected presence, or any error presence from the room, resolves a pending
            // join.
            if (p.nick.equals(ownNick, ignoreCase = true) || p.error != null) roomJoins.remove(p.room)?.complete(p)
            _roomPresences.emit(p)
            return
        }
        val head = openTag(xml)
        val from = XmppXmlCodec.extractAttribute(head, "from") ?: return
        val bare = from.substringBefore("/").lowercase()
        when (XmppXmlCodec.extractAttribute(head, "type")) {
            // Requests are approved, and returned, so both sides see each other's presence.
            "subscribe" -> {
                transport.sendStanza(XmppXmlCodec.buildPresenceSubscriptionStanza(bare, "subscribed"))
                val sub = _roster.value.firstOrNull { it.jid.equals(bare, ignoreCase = true) }?.subscription
                // We ask for their presence in return only when we do not already receive it.
                if (sub != "both" && sub != "to") transport.sendStanza(XmppXmlCodec.buildPresenceSubscriptionStanza(bare, "subscribe"))
                return
            }
            "subscribed", "unsubscribe", "unsubscribed", "probe" -> return
        }
        // The map is replaced, not changed in place, so the StateFlow emits; the latest presence
        // per bare JID wins, whatever its resource.
        XmppXmlCodec.parsePresenceStanza(xml)?.let { _presences.value = _presences.value + (bare to it) }
        XmppXmlCodec.parsePresenceAvatar(xml)?.let { (jid, url) ->
            avatarUrls[jid] = url
            _avatarUpdates.emit(jid to url)
            // An avatar URL in presence ends handling, so a vCard photo hash in the same stanza is
            // not fetched.
            return
        }
        // XEP-0153: a new photo hash means the vCard avatar changed.
        val photo = XmppXmlCodec.extractTagContent(xml, "photo")
        // Our own photo hash is ignored; the fetch for others runs outside the inbox loop.
        if (!photo.isNullOrBlank() && bare != currentUserJid) scope.launch { fetchPresenceAvatar(this@XmppClient, bare) }
    }

    // ── Messaging ──

    /**
     * Sends a chat message, or a group message when [toJid] is a room. Messages are OMEMO
     * encrypted; without OMEMO on either side nothing is sent and [plaintextBlockReason] says why.
     */
    suspend fun sendMessage(
        toJid: String,
        body: String,
        id: String,
        mediaUrl: String? = null,
        replaceId: String? = null,
        replyToId: String? = null,
        threadId: String? = null,
    ): Boolean {
        // A refusal reason stored for this id by an earlier attempt is dropped first.
        blockReasons.remove(id)
        // Without OMEMO nothing is sent; the reason is stored for plaintextBlockReason and false
        // is returned.
        val service = omemo ?: return block(id, OMEMO_NOT_READY)
        val isRoom = XmppMuc.isRoomJid(toJid)
        // Group messages are encrypted to every member the provider lists for the bare room JID,
        // direct messages to the one contact.
        val encrypted = if (isRoom) service.encryptGroup(roomMembersProvider(toJid.substringBefore("/")), body)
        else service.encrypt(toJid, body)
        val element = when (encrypted) {
            is OmemoService.EncryptResult.Encrypted -> encrypted.element
            is OmemoService.EncryptResult.NotSupported -> return block(id, PEER_WITHOUT_OMEMO)
            is OmemoService.EncryptResult.Failed -> return block(id, "Не отправлено: ${encrypted.reason}")
        }
        val stanza = if (isRoom) {
            // The visible body is the fixed FALLBACK_BODY; the real text travels only inside the
            // encrypted element.
            XmppMuc.buildEncryptedGroupMessage(toJid, id, element, OmemoService.FALLBACK_BODY, replyToId, replaceId)
        } else {
            XmppXmlCodec.buildOmemoMessageStanza(toJid, id, element, OmemoService.FALLBACK_BODY, replaceId, replyToId, threadId)
        }
        val sent = transport.sendStanza(stanza)
        // Only ids the transport accepted are recorded for wasSentEncrypted.
        if (sent) sentEncrypted.add(id)
        return sent
    }

    private fun block(id: String, reason: String): Boolean {
        BridgeLog.w(TAG, "Message $id not sent: $reason")
        blockReasons[id] = reason
        return false
    }

    fun wasSentEncrypted(id: String): Boolean = id in sentEncrypted

    fun plaintextBlockReason(id: String): String? = blockReasons[id]

    /** True when [jid] publishes OMEMO devices. */
    suspend fun isOmemoAvailableFor(jid: String): Boolean =
        omemo?.fetchDeviceIds(jid.substringBefore("/"))?.isNotEmpty() == true

    /** A plain chat message to a service address (not a person), e.g. the diagnostics JID. */
    suspend fun sendServiceMessage(toJid: String, body: String): Boolean =
        transport.sendStanza(XmppXmlCodec.buildMessageStanza(toJid, body, XmppForms.newId("svc"), requestReceipt = false))

    /** XEP-0085 chat state ("composing" or "paused"). */
    suspend fun sendChatState(toJid: String, state: String, threadId: String? = null): Boolean =
        transport.sendStanza(XmppXmlCodec.buildChatStateStanza(toJid, state, threadId))

    suspend fun sendChatMarkerDisplayed(toJid: String, messageId: String): Boolean =
        transport.sendStanza(XmppXmlCodec.buildChatMarkerDisplayed(XmppForms.newId("mrk"), toJid, messageId))

    /** Replaces our reactions on [targetMessageId] with [emojis] (empty clears them). */
    suspend fun sendReaction(toJid: String, targetMessageId: String, emojis: List<String>): Boolean {
        val id = XmppForms.newId("react")
        // Room JIDs get a group reaction stanza, and all others a direct one.
        return transport.sendStanza(
            if (XmppMuc.isRoomJid(toJid)) XmppMuc.buildGroupReaction(toJid, id, targetMessageId, emojis)
            else XmppXmlCodec.buildReactionStanza(id, toJid, targetMessageId, emojis)
        )
    }

    suspend fun sendDataFormSubmit(toJid: String, fields: List<FormField>): Boolean =
        transport.sendStanza(XmppForms.buildDataFormSubmit(toJid, XmppForms.newId("form"), fields))

    suspend fun sendFormChoice(toJid: String, form: ChatForm, answer: String, repository: ChatRepository, localId: String) =
        repository.submitFormChoice(this, toJid, form, answer, localId)

    suspend fun sendPresence(show: String, status: String, nick: String): Boolean {
        // Stored so that bindSession and publishAvatarImage send the same presence again.
        presenceShow = show
        presenceStatus = status
        presenceNick = nick
        return transport.sendStanza(XmppXmlCodec.buildPresenceStanza(show, status, nick, avatarHash))
    }

    // ── Contacts and profile ──

    suspend fun addContact(jid: String, name: String): Boolean {
        val id = XmppForms.newId("radd")
        // The subscription request goes out only after the roster set succeeds; a timeout counts
        // as failure.
        val ok = sendIqAwait(id, XmppXmlCodec.buildRosterAddStanza(id, jid, name))?.let { !isError(it) } ?: false
        if (ok) transport.sendStanza(XmppXmlCodec.buildPresenceSubscriptionStanza(jid))
        return ok
    }

    suspend fun removeContact(jid: String): Boolean {
        val id = XmppForms.newId("rdel")
        // A timeout or an error reply gives false.
        return sendIqAwait(id, XmppXmlCodec.buildRosterRemoveStanza(id, jid))?.let { !isError(it) } ?: false
    }

    /** Asks [jid] for presence subscription unless we already have it. */
    suspend fun requestSubscription(jid: String) {
        val sub = _roster.value.firstOrNull { it.jid.equals(jid, ignoreCase = true) }?.subscription
        // No request is sent when the roster already shows 'to' or 'both'; unknown contacts are
        // asked.
        if (sub != "both" && sub != "to") transport.sendStanza(XmppXmlCodec.buildPresenceSubscriptionStanza(jid))
    }

    suspend fun probePresence(jid: String): Boolean = transport.sendStanza(XmppXmlCodec.buildPresenceProbeStanza(jid))

    /** Fetches [jid]'s vCard and publishes its photo on [avatarUpdates]. */
    suspend fun requestVCard(jid: String): String? {
        val bare = jid.substringBefore("/").lowercase()
        val id = XmppForms.newId("vc")
        // Our own vCard is requested with no target address (null); others by their bare JID.
        val reply = sendIqAwait(id, XmppXmlCodec.buildVCardGet(id, bare.takeIf { it != currentUserJid })) ?: return null
        val photo = XmppXmlCodec.parseVCardPhoto(reply)?.takeIf { it.isNotBlank() } ?: return null
        val url = if (photo.startsWith("http://") || photo.startsWith("https://")) photo
        else "data:image/jpeg;base64,${photo.filterNot { it.isWhitespace() }}"
        avatarUrls[bare] = url
        _avatarUpdates.emit(bare to url)
        return url
    }

    /** The known avatar of [jid]; unknown ones are fetched in the background and arrive later. */
    fun getOrFetchAvatarUrl(jid: String): String? {
        val bare = jid.substringBefore("/").lowercase()
        avatarUrls[bare]?.let { return it }
        // Fetches only for JIDs with '@' and only while connected; otherwise nothing is recorded
        // and a later call tries again.
        if (bare.contains("@") && _connectionStatus.value == XmppConnectionStatus.CONNECTED) {
            // The empty entry marks the fetch as started, so later calls get the empty string back
            // and launch nothing; it stays empty if the vCard has no photo.
            avatarUrls[bare] = ""
            scope.launch { requestVCard(bare) }
        }
        return null
    }

    /** Publishes [jpeg] as our vCard photo and announces its hash in presence (XEP-0153). */
    suspend fun publishAvatarImage(jpeg: ByteArray): Boolean {
        val id = XmppForms.newId("vcset")
        val reply = sendIqAwait(id, XmppXmlCodec.buildVCardSet(id, avatarBase64 = Base64.encode(jpeg))) ?: return false
        if (isError(reply)) return false
        // The hash is the lowercase hex SHA-1 of the JPEG bytes, 40 characters, as XEP-0153 uses;
        // it changes only after the server has stored the vCard.
        avatarHash = MessageDigest.getInstance("SHA-1").digest(jpeg).joinToString("") { "%02x".format(it) }
        // Our own avatar is cached locally as a data URI without a vCard round trip.
        avatarUrls[currentUserJid] = "data:image/jpeg;base64,${Base64.encode(jpeg)}"
        return transport.sendStanza(XmppXmlCodec.buildPresenceStanza(presenceShow, presenceStatus, presenceNick, avatarHash))
    }

    /** Server side of deleting a chat: leaves a group, or drops a contact from the roster. */
    suspend fun deleteConversation(conversation: ChatConversation) {
        if (conversation.isGroup) leaveRoom(conversation.contactJid) else removeContact(conversation.contactJid)
    }

    // ── Group chats (XEP-0045) ──

    /** Creates a members-only room titled [title]; returns its JID, or null. */
    suspend fun createRoom(title: String): String? {
        val room = XmppMuc.newRoomJid(mucDomain)
        // Under XEP-0045 joining a room that does not exist creates it; the config IQ then sets
        // the title.
        if (!joinRoom(room)) return null
        val id = XmppForms.newId("mucc")
        val reply = sendIqAwait(id, XmppMuc.buildRoomConfig(id, room, title))
        // The JID is returned only if the configuration was accepted; a room that was joined but
        // not configured is left as it is.
        return room.takeIf { reply != null && !isError(reply) }
    }

    /** Joins [room] with our nick; true once the room reflects our presence. */
    suspend fun joinRoom(room: String): Boolean {
        val bare = room.substringBefore("/").lowercase()
        val waiter = CompletableDeferred<XmppMuc.RoomPresence>()
        // Registered before the join is sent, so a quick reflected presence is not missed; a
        // second join to the same room replaces the earlier waiter.
        roomJoins[bare] = waiter
        transport.sendStanza(XmppMuc.buildJoin(bare, ownNick, 20))
        val presence = try {
            withTimeoutOrNull(IQ_TIMEOUT_MS) { awaitRoomPresence(waiter) }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Our own waiter cancelled by a disconnect gives null; cancellation of the caller is
            // rethrown.
            if (!waiter.isCancelled) throw e
            null
        }
        roomJoins.remove(bare)
        // A reflected presence that carries an error fails the join.
        return presence != null && presence.error == null
    }

    suspend fun leaveRoom(room: String): Boolean = transport.sendStanza(XmppMuc.buildLeave(room, ownNick))

    suspend fun destroyRoom(room: String, reason: String): Boolean {
        val id = XmppForms.newId("mucd")
        return sendIqAwait(id, XmppMuc.buildDestroy(id, room, reason))?.let { !isError(it) } ?: false
    }

    suspend fun fetchRoomTitle(room: String): String? {
        val id = XmppForms.newId("mucinfo")
        return sendIqAwait(id, XmppMuc.buildRoomInfoQuery(id, room))?.let { XmppMuc.parseRoomName(it) }
    }

    /** Owners, admins and members of [room] as bare JID → affiliation; null if not allowed. */
    suspend fun fetchRoomMembers(room: String): Map<String, String>? {
        val members = LinkedHashMap<String, String>()
        var answered = false
        // Each affiliation list is queried in turn; putIfAbsent lets a JID keep the affiliation of
        // the first list that names it.
        for (affiliation in listOf("owner", "admin", "member")) {
            val id = XmppForms.newId("mucaff")
            val reply = sendIqAwait(id, XmppMuc.buildAffiliationGet(id, room, affiliation)) ?: continue
            if (isError(reply)) continue
            answered = true
            XmppMuc.parseAffiliationItems(reply).forEach { (jid, aff) -> members.putIfAbsent(jid, aff) }
        }
        // null only when all three queries failed or timed out; a partial answer is still
        // returned.
        return members.takeIf { answered }
    }

    suspend fun setRoomAffiliation(room: String, jid: String, affiliation: String): Boolean {
        val id = XmppForms.newId("mucset")
        return sendIqAwait(id, XmppMuc.buildAffiliationSet(id, room, jid, affiliation))?.let { !isError(it) } ?: false
    }

    /** Makes [jid] a member of [room] and invites it. */
    suspend fun addRoomMember(room: String, jid: String, reason: String): Boolean {
        // The invite is sent only once the membership has been granted.
        if (!setRoomAffiliation(room, jid, "member")) return false
        return transport.sendStanza(XmppMuc.buildInvite(room, jid, reason))
    }

    suspend fun removeRoomMember(room: String, jid: String): Boolean = setRoomAffiliation(room, jid, "none")

    // ── HTTP upload (XEP-0363) ──

    suspend fun requestUploadSlot(fileName: String, size: Long, contentType: String): XmppUploadSlot? {
        // The upload service is discovered once and cached in uploadService, which closeSession
        // does not clear; a failed discovery is tried again on the next call.
        val service = uploadService ?: discoverUploadService()?.also { uploadService = it } ?: return null
        val id = XmppForms.newId("slot")
        val waiter = CompletableDeferred<XmppUploadSlot>()
        val reply = sendIqAwait(id, XmppXmlCodec.buildUploadSlotRequest(id, service, fileName, size, contentType))
        // A reply that does not parse as a slot, including no reply, gives null.
        XmppXmlCodec.parseUploadSlotResponse(reply.orEmpty())?.let { waiter.complete(it) } ?: return null
        return awaitUploadSlot(waiter)
    }

    private suspend fun discoverUploadService(): String? {
        val id = XmppForms.newId("disco")
        val items = sendIqAwait(id, XmppForms.buildDiscoItems(id, domain)) ?: return null
        // The candidates are the item JIDs from disco#items, then the domain itself, tried in that
        // order.
        val candidates = Regex("<item\\b[^>]*jid=['\"]([^'\"]+)['\"]").findAll(items).map { it.groupValues[1] }.toList() + domain
        for (jid in candidates) {
            val infoId = XmppForms.newId("info")
            val info = sendIqAwait(infoId, "<iq type='get' id='$infoId' to='${XmppXmlCodec.escapeXml(jid)}' xmlns='jabber:client'>" +
                "<query xmlns='http://jabber.org/protocol/disco#info'/></iq>") ?: continue
            // The first candidate whose disco#info mentions the upload namespace is used.
            if (info.contains("urn:xmpp:http:upload:0")) return jid
        }
        return null
    }

    suspend fun uploadFile(bytes: ByteArray, putUrl: String, contentType: String): Boolean =
        transport.uploadFile(putUrl, bytes, contentType)

    suspend fun downloadFile(url: String): ByteArray? = transport.downloadFile(url)

    // ── Jingle call signalling (XEP-0166/0167/0176) ──

    /** Sends a Jingle [action] for session [sid] with [innerXml] inside the jingle element. */
    suspend fun sendJingle(toJid: String, sid: String, action: String, innerXml: String): Boolean =
        transport.sendStanza(
            "<iq type='set' id='${XmppForms.newId("jingle")}' to='${XmppXmlCodec.escapeXml(fullJid(toJid))}' xmlns='jabber:client'>" +
                "<jingle xmlns='urn:xmpp:jingle:1' action='${XmppXmlCodec.escapeXml(action)}' sid='${XmppXmlCodec.escapeXml(sid)}'>" +
                "$innerXml</jingle></iq>"
        )

    /**
     * Our own full JID uses the fixed resource bridge-kmp, the same one fullJid adds to bare peer
     * JIDs.
     */
    suspend fun sendJingleInitiate(toJid: String, isVideo: Boolean, sdp: String, sid: String): Boolean =
        transport.sendStanza(
            XmppXmlCodec.buildJingleSessionInitiate(XmppForms.newId("jingle"), toJid, sid, isVideo, "$currentUserJid/bridge-kmp", sdp)
        )

    suspend fun sendJingleAccept(toJid: String, sid: String, sdp: String, isVideo: Boolean): Boolean =
        transport.sendStanza(XmppXmlCodec.buildJingleSessionAccept(XmppForms.newId("jingle"), toJid, sid, sdp, isVideo))

    suspend fun sendJingleCandidate(toJid: String, sid: String, sdpMid: String, sdpMLineIndex: Int, candidate: String): Boolean =
        transport.sendStanza(XmppXmlCodec.buildJingleTransportInfo(XmppForms.newId("jingle"), toJid, sid, sdpMid, sdpMLineIndex, candidate))

    suspend fun sendJingleIceRestart(toJid: String, sid: String, sdp: String, isOffer: Boolean): Boolean =
        transport.sendStanza(XmppXmlCodec.buildJingleIceRestart(XmppForms.newId("jingle"), toJid, sid, sdp, isOffer))

    /** Tells the caller's devices that this call was accepted (XEP-0353). */
    suspend fun acceptCall(toJid: String, sid: String): Boolean =
        transport.sendStanza(XmppXmlCodec.buildJingleMessageAccept(XmppForms.newId("jmi"), toJid, sid))

    // ── Helpers ──

    private fun fullJid(jid: String) = if (jid.contains("/")) jid else "$jid/bridge-kmp"

    /**
     * Everything before the first '>', which is the start tag with its attributes; "<iq
     * type='result' id='a1'><query/>" gives "<iq type='result' id='a1'".
     */
    private fun openTag(xml: String): String = xml.substringBefore('>')

    private fun isError(xml: String): Boolean =
        XmppXmlCodec.extractAttribute(openTag(xml), "type") == "error"

    companion object {
        private const val TAG = "BridgeXmpp"
        /**
         * Login and registration wait up to 30 s for the server; each IQ and each room join waits
         * up to 20 s.
         */
        private const val LOGIN_TIMEOUT_MS = 30_000L
        private const val IQ_TIMEOUT_MS = 20_000L
        /**
         * Checked in this order by onChatMessage; the first one found in the stanza is reported.
         */
        private val CHAT_STATES = listOf("composing", "paused", "active", "inactive", "gone")
        private const val OMEMO_NOT_READY =
            "Не отправлено: шифрование OMEMO на этом устройстве ещё не готово. Нажмите «!», чтобы повторить."
        private const val PEER_WITHOUT_OMEMO =
            "Не отправлено: у собеседника нет шифрования OMEMO (старая версия Bridge или другой клиент). Без шифрования Bridge не отправляет."
    }
}
