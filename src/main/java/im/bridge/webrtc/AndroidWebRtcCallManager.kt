/*
 * Runs a single WebRTC call at a time and leaves the signaling to the app. startCall builds the
 * PeerConnection with a microphone track, adds a camera track for video calls, and creates the
 * offer right away for outgoing calls. The peer's offers, answers, ICE-restart descriptions and
 * candidates arrive through the public methods and are applied to that same connection. Local SDP
 * and candidates leave through the three callbacks. Call state lives in _currentSession, which
 * startCamera, onTrack and onIceConnected update by copying its current value. endCall releases
 * the capturer, sources and connection and resets the per-call fields, so the next startCall
 * starts from scratch.
 */
package im.bridge.webrtc

import android.content.Context
import im.bridge.BridgeLog
import im.bridge.service.BridgeConnectionService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Один звонок за раз: PeerConnection из общей фабрики [AndroidWebRtcCallManagerHolder],
 * микрофон, для видеозвонка — камера. Цепочки offer/answer и ICE-рестарта — в *Observer-файлах рядом,
 * статистика — в [StatsCollectorCallback].
 */
class AndroidWebRtcCallManager(private val context: Context) : WebRtcCallManager {
    /**
     * Internal so the observer classes in this package can update it; null means no call, and
     * isCalling reads it.
     */
    internal val _currentSession = MutableStateFlow<CallSession?>(null)
    override val currentSession: StateFlow<CallSession?> = _currentSession.asStateFlow()

    /**
     * Callers must set these before startCall; each call site uses ?.invoke, so a null callback
     * drops the SDP or candidate.
     */
    override var onLocalSdpCallback: ((String, Boolean) -> Unit)? = null
    override var onIceCandidateCallback: ((String, Int, String) -> Unit)? = null
    override var onIceRestartSdpCallback: ((String, Boolean) -> Unit)? = null

    // Кандидаты, пришедшие до remote description; их применяет RemoteDescriptionObserver.
    internal val pendingIceCandidates = mutableListOf<IceCandidate>()
    /**
     * Volatile because WebRTC callbacks and coroutines read it as well as the calling thread;
     * non-null is the guard startCall uses to refuse a second call.
     */
    @Volatile internal var peerConnection: PeerConnection? = null
    internal var localVideoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * AnswerSetObserver sets this only after the local answer is applied; acceptCall uses it to
     * refuse a second answer, and requestIceRestart uses it, or initialRemoteAnswerApplied, to
     * allow a restart.
     */
    internal var isAnswerCreated = false
    /**
     * Lets setRemoteAnswer apply only the first answer; endCall resets both flags.
     */
    internal var initialRemoteAnswerApplied = false

    // Статистика между тиками StatsCollectorCallback.
    internal var videoCapBps: Int? = null
    /**
     * Totals left by the previous stats tick; endCall zeroes them so a new call does not continue
     * from the last call's numbers.
     */
    internal var lastBytesSent = 0L
    internal var lastBytesReceived = 0L
    internal var lastLostIn = 0L
    internal var degradedSamples = 0
    internal var autoAudioOnly = false

    private var minimized = false
    /**
     * SupervisorJob keeps one failed coroutine (timer, delayed ICE check, pair log) from
     * cancelling the others; Dispatchers.Default keeps them off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * One stats ticker per call; startTimer returns early while this job is active.
     */
    private var timerJob: Job? = null

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Passes the fields in the order sdpMid, index, sdp, which matches the parameters of
            // addIceCandidate on the receiving side.
            onIceCandidateCallback?.invoke(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            BridgeLog.i("BridgeWebRtc", "ICE connection state: $newState")
            when (newState) {
                // CONNECTED can come again after an ICE restart; onIceConnected then recomputes
                // the code, and startTimer keeps the running ticker.
                PeerConnection.IceConnectionState.CONNECTED -> onIceConnected()
                PeerConnection.IceConnectionState.FAILED -> requestIceFailedRestart()
                // A capped pair is the masked (relayed) one: give it 3 s before opening other paths.
                PeerConnection.IceConnectionState.DISCONNECTED -> if (videoCapBps != null) scope.launch { checkIceStateAfterDelay() }
                else -> {}
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // Only video tracks are stored in the session; any other track returns here.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            // Copying a null session yields null, so a track that arrives after endCall is
            // dropped.
            _currentSession.value = _currentSession.value?.copy(remoteVideoTrack = track)
        }
    }

    override fun startCall(jid: String, name: String, type: CallType, isOutgoing: Boolean) {
        if (peerConnection != null) {
            BridgeLog.w("BridgeWebRtc", "startCall ignored: a call is already running")
            return
        }
        _currentSession.value = CallSession(conversationId = jid, displayName = name, type = type)
        val factory = AndroidWebRtcCallManagerHolder.getOrCreateFactory(context)
        val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        if (pc == null) {
            BridgeLog.e("BridgeWebRtc", "createPeerConnection failed")
            _currentSession.value = null
            return
        }
        peerConnection = pc
        // The service takes the call's foreground type (microphone, phone call) while it runs.
        BridgeConnectionService.updateCallForegroundState(context, true)
        val audio = factory.createAudioSource(MediaConstraints())
        audioSource = audio
        // Both audio and video tracks use STREAM_ID, so the peer receives them as one stream.
        pc.addTrack(factory.createAudioTrack("audio0", audio), listOf(STREAM_ID))
        // startCamera returns without a track when no camera exists, and the video call goes on
        // without local video.
        if (type == CallType.VIDEO) startCamera(factory, pc)
        // An incoming call creates no offer here; it waits for acceptCall. OfferToReceiveVideo is
        // added only for video calls.
        if (isOutgoing) {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                if (type == CallType.VIDEO) mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
            }
            // The offer chain continues in OfferCreatedObserver with this connection and manager.
            pc.createOffer(OfferCreatedObserver(pc, this), constraints)
        }
    }

    private fun startCamera(factory: PeerConnectionFactory, pc: PeerConnection) {
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        // Prefers a front-facing camera and falls back to the first listed. For example, [back,
        // front] gives front, and [back] gives back.
        val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull()
        if (name == null) {
            BridgeLog.w("BridgeWebRtc", "No camera: video call without own video")
            return
        }
        val capturer = enumerator.createCapturer(name, CameraEventsLogger())
        val source = factory.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("CaptureThread", AndroidWebRtcCallManagerHolder.getOrCreateEglBase().eglBaseContext)
        // The capturer has to be initialized with the helper and the source's observer before
        // startCapture; 1280x720 at 30 fps is the requested format.
        capturer.initialize(helper, context, source.capturerObserver)
        capturer.startCapture(1280, 720, 30)
        val track = factory.createVideoTrack("video0", source)
        pc.addTrack(track, listOf(STREAM_ID))
        // These fields are stored only after capture has started, and endCall disposes them.
        videoCapturer = capturer
        videoSource = source
        surfaceTextureHelper = helper
        localVideoTrack = track
        // isFrontCamera is false when the fallback picked a non-front camera.
        _currentSession.value = _currentSession.value?.copy(localVideoTrack = track, isFrontCamera = enumerator.isFrontFacing(name))
    }

    override fun acceptCall(sessionId: String, targetJid: String, offerSdp: String?) {
        val pc = peerConnection
        // Needs a connection from startCall and a non-blank offer; otherwise it logs and does
        // nothing.
        if (pc == null || offerSdp.isNullOrBlank()) {
            BridgeLog.e("BridgeWebRtc", "acceptCall $sessionId from $targetJid: no call started or no offer SDP")
            return
        }
        // A second accept of the same offer would create a second answer.
        if (isAnswerCreated) return
        val sdp = normalizeSdp(offerSdp)
        // The true flag tells RemoteDescriptionObserver this is an incoming offer; setRemoteAnswer
        // passes false.
        pc.setRemoteDescription(RemoteDescriptionObserver(true, this, sdp, pc), SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    override fun setRemoteAnswer(sdp: String) {
        val pc = peerConnection ?: return
        // Later answers belong to ICE restarts (applyRemoteIceRestart).
        if (initialRemoteAnswerApplied) return
        val normalized = normalizeSdp(sdp)
        pc.setRemoteDescription(RemoteDescriptionObserver(false, this, normalized, pc), SessionDescription(SessionDescription.Type.ANSWER, normalized))
    }

    override fun applyRemoteIceRestart(sdp: String, isOffer: Boolean) {
        val pc = peerConnection ?: return
        val type = if (isOffer) SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // After a remote restart offer is set, an answer is created and handed to
                // IceRestartAnswerObserver; for a remote answer, setting it is the last step.
                if (isOffer) pc.createAnswer(IceRestartAnswerObserver(pc, this@AndroidWebRtcCallManager), MediaConstraints())
            }
            override fun onSetFailure(error: String?) { BridgeLog.e("BridgeWebRtc", "ICE restart: set remote $type failed: $error") }
            override fun onCreateSuccess(desc: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, SessionDescription(type, normalizeSdp(sdp)))
    }

    override fun addIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String) {
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        // The check-and-queue runs under the list's lock, so a candidate cannot slip between the
        // remote-description check and the queue. The native add happens after the lock is
        // released. For example, a candidate that arrives before setRemoteDescription completes is
        // queued.
        val pc = synchronized(pendingIceCandidates) {
            peerConnection?.takeIf { it.remoteDescription != null } ?: run { pendingIceCandidates.add(ice); null }
        }
        pc?.addIceCandidate(ice)
    }

    override fun endCall() {
        // Releases the foreground state only if startCall got as far as creating a connection,
        // matching where startCall set it.
        if (peerConnection != null) BridgeConnectionService.updateCallForegroundState(context, false)
        timerJob?.cancel()
        timerJob = null
        // runCatching lets the disposals below run even if stopCapture throws.
        runCatching { videoCapturer?.stopCapture() }
        // Release follows the dependencies: the capturer before the helper it was initialized
        // with, and the connection before the sources its tracks came from.
        videoCapturer?.dispose()
        surfaceTextureHelper?.dispose()
        peerConnection?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        videoCapturer = null
        surfaceTextureHelper = null
        peerConnection = null
        localVideoTrack = null
        videoSource = null
        audioSource = null
        // Uses the same lock as addIceCandidate.
        synchronized(pendingIceCandidates) { pendingIceCandidates.clear() }
        isAnswerCreated = false
        initialRemoteAnswerApplied = false
        videoCapBps = null
        lastBytesSent = 0L
        lastBytesReceived = 0L
        lastLostIn = 0L
        degradedSamples = 0
        autoAudioOnly = false
        // Cleared last, so isCalling stays true until all resources have been released.
        _currentSession.value = null
    }

    /**
     * Follows the session, not the connection, so it is already true while startCall is still
     * creating the PeerConnection.
     */
    override fun isCalling(): Boolean = _currentSession.value != null

    override fun setMinimized(minimized: Boolean) {
        this.minimized = minimized
    }

    // Both descriptions and a working pair: the DTLS fingerprints give the security code.
    private fun onIceConnected() {
        val pc = peerConnection ?: return
        val code = CallSecurityCode.compute(pc.localDescription?.description.orEmpty(), pc.remoteDescription?.description.orEmpty())
        _currentSession.value = _currentSession.value?.copy(state = CallState.CONNECTED, securityCode = code)
        // startTimer does nothing if a ticker is already running.
        startTimer()
        scope.launch { scheduleSelectedPairLog() }
    }

    /** Секундный тик: длительность и статистика звонка. */
    internal fun startTimer() {
        if (timerJob?.isActive == true) return
        // The counter is an IntRef because the coroutine increments it and each
        // StatsCollectorCallback receives the same object. The first tick sees 1 after one second,
        // and the count carries on across reconnects because the ticker is not restarted.
        val seconds = Ref.IntRef()
        timerJob = scope.launch {
            while (isActive) {
                delay(1000L)
                seconds.element++
                peerConnection?.getStats(StatsCollectorCallback(this@AndroidWebRtcCallManager, seconds))
            }
        }
    }

    internal fun logSelectedPair() {
        peerConnection?.getStats { report ->
            val stats = report?.statsMap ?: return@getStats
            // Takes the first pair that is both nominated and succeeded; if there is none, nothing
            // is logged and the cap is left unchanged.
            val pair = stats.values.firstOrNull {
                it.type == "candidate-pair" && it.members["nominated"] == true && it.members["state"] == "succeeded"
            } ?: return@getStats
            // A missing or non-string candidate id yields an empty map, so those fields print as
            // null.
            val local = stats[pair.members["localCandidateId"] as? String]?.members.orEmpty()
            val remote = stats[pair.members["remoteCandidateId"] as? String]?.members.orEmpty()
            BridgeLog.i(
                "BridgeWebRtc",
                "Selected pair: local ${local["candidateType"]} ${local["protocol"]} ${local["address"]}:${local["port"]}" +
                    " -> remote ${remote["candidateType"]} ${remote["address"]}:${remote["port"]}"
            )
            applyPairBitrateCap(local["candidateType"] == "relay")
        }
    }

    /** Ограничивает битрейт своего видео; null снимает ограничение. */
    internal fun applyVideoBitrateCap(capBps: Int?) {
        // Stored before the sender lookup, so the cap state is recorded even when there is no
        // video sender yet; the DISCONNECTED handler reads it.
        videoCapBps = capBps
        val sender = peerConnection?.senders?.firstOrNull { it.track()?.kind() == "video" } ?: return
        val parameters = sender.parameters
        // Parameters are read, changed and written back as a whole. A cap of 500_000 limits each
        // encoding to 500 kbit/s, and null removes the limit.
        parameters.encodings.forEach { it.maxBitrateBps = capBps }
        sender.setParameters(parameters)
    }

    internal fun maskedVideoCap(): Int = MASKED_VIDEO_CAP_BPS

    /** The masked pair failed: lift its cap and let an ICE restart try every path again. */
    internal fun applyOpenPathsFallback(reason: String) {
        BridgeLog.w("BridgeWebRtc", "Open paths fallback: $reason")
        // Clears videoCapBps before the restart, so a later DISCONNECTED no longer schedules the
        // delayed check.
        applyVideoBitrateCap(null)
        requestIceRestart(reason)
    }

    /** New ICE credentials in a new offer; it goes out through [onIceRestartSdpCallback]. */
    internal fun requestIceRestart(reason: String) {
        val pc = peerConnection ?: return
        // Nothing to restart before the first offer/answer is done.
        if (!initialRemoteAnswerApplied && !isAnswerCreated) return
        BridgeLog.w("BridgeWebRtc", "ICE restart requested: $reason")
        // The IceRestart constraint makes createOffer generate new ICE credentials.
        val constraints = MediaConstraints().apply { mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) }
        pc.createOffer(IceRestartSdpObserver(pc, reason, this), constraints)
    }

    // SDP из XMPP: переводы строк могли стать \n, строки — получить отступы.
    private fun normalizeSdp(sdp: String): String =
        sdp.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\r\n", postfix = "\r\n")

    private companion object {
        const val STREAM_ID = "bridge-call"
        // 500_000 bits per second, the cap that maskedVideoCap returns.
        const val MASKED_VIDEO_CAP_BPS = 500_000
    }
}
