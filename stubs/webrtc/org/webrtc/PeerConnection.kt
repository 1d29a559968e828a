/*
 * Stand-in for the WebRTC Android library (org.webrtc), which needs its native media engine and so
 * cannot run on the JVM. Only the members the call code uses. No media engine and no network: a
 * PeerConnection writes SDP from its own tracks, DTLS fingerprint and ICE credentials, gathers one
 * host candidate on 127.0.0.1 per m-line, and reports ICE CONNECTED once both descriptions and a
 * remote candidate of the current ICE generation are set. Its stats name that candidate pair.
 * Observers run on one shared thread, as the library's signalling thread.
 */
package org.webrtc

import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * This stub has only OFFER and ANSWER. The library's Type also has PRANSWER and ROLLBACK.
     */
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()

    internal fun isSet(key: String) = mandatory.any { it.key == key && it.value == "true" }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport?)
}

class RtpParameters(@JvmField val encodings: List<Encoding>) {
    class Encoding {
        @JvmField var maxBitrateBps: Int? = null
    }
}

class RtpSender internal constructor(private val track: MediaStreamTrack) {
    private var params = RtpParameters(listOf(RtpParameters.Encoding()))

    fun track(): MediaStreamTrack? = track

    val parameters: RtpParameters get() = params

    /**
     * Accepts any parameters and always reports success. The library hands them to the native
     * sender, which can reject them and return false.
     */
    fun setParameters(parameters: RtpParameters): Boolean {
        params = parameters
        return true
    }
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

class PeerConnection internal constructor(private val observer: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    /**
     * Empty in this stub. The library's IceServer carries URLs and credentials, so configured
     * servers are ignored here.
     */
    class IceServer

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)

    /**
     * Only three callbacks here. The library's Observer also declares signalling-state, gathering,
     * receiving, removed-candidate, stream, data-channel and renegotiation callbacks.
     */
    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    // The endpoint's "certificate" fingerprint stays for the connection's life; ICE credentials
    // change on every ICE restart.
    private val fingerprint = ByteArray(32).also(random::nextBytes).joinToString(":") { "%02X".format(it) }
    private var ufrag = token(4)
    private var pwd = token(24)
    private val port = nextPort.getAndIncrement()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private var version = 0
    private val rtpSenders = ArrayList<RtpSender>()
    private val remoteCandidates = ArrayList<IceCandidate>()
    private val remoteKinds = HashSet<String>()

    @Volatile private var state = IceConnectionState.NEW

    @Volatile var localDescription: SessionDescription? = null
        private set

    @Volatile var remoteDescription: SessionDescription? = null
        private set

    val senders: List<RtpSender> get() = synchronized(rtpSenders) { rtpSenders.toList() }

    fun iceConnectionState(): IceConnectionState = state

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender =
        RtpSender(track).also { synchronized(rtpSenders) { rtpSenders += it } }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (constraints.isSet("IceRestart")) newCredentials()
        // Earlier m-lines stay; tracks and OfferToReceive* add theirs.
        val kinds = localDescription?.let { kinds(it.description) }.orEmpty().toMutableSet()
        senders.mapNotNullTo(kinds) { it.track()?.kind() }
        if (constraints.isSet("OfferToReceiveAudio")) kinds += "audio"
        if (constraints.isSet("OfferToReceiveVideo")) kinds += "video"
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(listOf("audio", "video").filter { it in kinds }, "actpass")))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("no remote offer")
        } else {
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(kinds(offer.description), "active")))
        }
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) = post {
        if (state == IceConnectionState.CLOSED) return@post observer.onSetFailure("closed")
        val newGeneration = localDescription?.let { attr(it.description, "ice-ufrag") } != attr(desc.description, "ice-ufrag")
        localDescription = desc
        observer.onSetSuccess()
        if (newGeneration) post {
            if (state != IceConnectionState.CLOSED) {
                mids(desc.description).forEachIndexed { index, mid ->
                    this.observer.onIceCandidate(IceCandidate(mid, index, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host generation 0 ufrag $ufrag"))
                }
            }
        }
        checkConnected()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) = post {
        if (state == IceConnectionState.CLOSED) return@post observer.onSetFailure("closed")
        val sdp = desc.description
        val remoteUfrag = attr(sdp, "ice-ufrag")
        if (attr(sdp, "fingerprint") == null || remoteUfrag == null) return@post observer.onSetFailure("SDP without DTLS fingerprint or ICE credentials")
        val previousUfrag = remoteDescription?.let { attr(it.description, "ice-ufrag") }
        // A new remote ufrag in an offer is an ICE restart: the answer gets new credentials too.
        if (desc.type == SessionDescription.Type.OFFER && previousUfrag != null && previousUfrag != remoteUfrag) newCredentials()
        remoteDescription = desc
        observer.onSetSuccess()
        for (kind in kinds(sdp)) {
            if (remoteKinds.add(kind)) {
                val track = if (kind == "video") VideoTrack() else AudioTrack()
                this.observer.onTrack(RtpTransceiver(RtpReceiver(track)))
            }
        }
        checkConnected()
    }

    /**
     * A candidate arriving before any remote description is silently dropped, and true is still
     * returned. The library refuses such a candidate and returns false.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        post {
            if (remoteDescription != null) {
                remoteCandidates += candidate
                checkConnected()
            }
        }
        return true
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val now = System.currentTimeMillis() * 1000.0
        val stats = HashMap<String, RTCStats>()
        val remote = selectedRemote()
        val transport = HashMap<String, Any>()
        transport["dtlsState"] = when (state) {
            IceConnectionState.CONNECTED -> "connected"
            IceConnectionState.CLOSED -> "closed"
            else -> "new"
        }
        if (state == IceConnectionState.CONNECTED && remote != null) {
            // What the library negotiates by default; no DTLS or SRTP runs here, as no media flows.
            transport["srtpCipher"] = "AEAD_AES_128_GCM"
            transport["dtlsCipher"] = "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256"
            transport["tlsVersion"] = "FEFD"
            transport["selectedCandidatePairId"] = "CP1"
            val r = remote.sdp.substringAfter("candidate:").split(' ')
            stats["IL1"] = RTCStats(now, "local-candidate", "IL1", mapOf("candidateType" to "host", "protocol" to "udp", "address" to "127.0.0.1", "port" to port))
            stats["IR1"] = RTCStats(now, "remote-candidate", "IR1", mapOf(
                "candidateType" to r.getOrElse(r.indexOf("typ") + 1) { "host" },
                "protocol" to r.getOrElse(2) { "udp" }.lowercase(),
                "address" to r.getOrElse(4) { "" },
                "port" to (r.getOrNull(5)?.toIntOrNull() ?: 0)
            ))
            stats["CP1"] = RTCStats(now, "candidate-pair", "CP1", mapOf(
                "localCandidateId" to "IL1", "remoteCandidateId" to "IR1",
                "state" to "succeeded", "nominated" to true
            ))
        }
        stats["T01"] = RTCStats(now, "transport", "T01", transport)
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun close() {
        state = IceConnectionState.CLOSED
    }

    /**
     * Only marks the connection closed. The library's dispose also releases the native connection
     * and its streams.
     */
    fun dispose() = close()

    private fun checkConnected() {
        if (state == IceConnectionState.CONNECTED || state == IceConnectionState.CLOSED || localDescription == null) return
        if (selectedRemote() == null) return
        state = IceConnectionState.CHECKING
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        state = IceConnectionState.CONNECTED
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    // The latest remote candidate of the current remote ICE generation (one naming no ufrag fits any).
    private fun selectedRemote(): IceCandidate? {
        val remoteUfrag = remoteDescription?.let { attr(it.description, "ice-ufrag") } ?: return null
        return remoteCandidates.lastOrNull { c ->
            val parts = c.sdp.split(' ')
            val i = parts.indexOf("ufrag")
            i < 0 || parts.getOrNull(i + 1) == remoteUfrag
        }
    }

    private fun newCredentials() {
        ufrag = token(4)
        pwd = token(24)
    }

    private fun sdp(kinds: List<String>, setup: String): String = buildString {
        append("v=0\r\no=- $sessionId ${version++} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        val sending = senders.mapNotNull { it.track()?.kind() }
        kinds.forEachIndexed { mid, kind ->
            val (pt, codec) = if (kind == "video") 96 to "VP8/90000" else 111 to "opus/48000/2"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF $pt\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=fingerprint:sha-256 $fingerprint\r\n")
            append("a=setup:$setup\r\na=mid:$mid\r\na=${if (kind in sending) "sendrecv" else "recvonly"}\r\n")
            append("a=rtcp-mux\r\na=rtpmap:$pt $codec\r\n")
        }
    }

    private fun post(task: () -> Unit) {
        signaling.execute { runCatching(task).onFailure { it.printStackTrace() } }
    }

    private companion object {
        val signaling = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
        val random = SecureRandom()
        val nextPort = AtomicInteger(50000)
        const val TOKEN_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"

        fun token(length: Int) = String(CharArray(length) { TOKEN_CHARS[random.nextInt(TOKEN_CHARS.length)] })

        fun lines(sdp: String) = sdp.lineSequence().map { it.trim() }

        fun attr(sdp: String, name: String) = lines(sdp).firstOrNull { it.startsWith("a=$name:") }?.substringAfter(':')

        fun kinds(sdp: String) = lines(sdp).filter { it.startsWith("m=") }.map { it.substring(2).substringBefore(' ') }.toList()

        fun mids(sdp: String) = lines(sdp).filter { it.startsWith("a=mid:") }.map { it.substringAfter(':') }.toList()
    }
}
