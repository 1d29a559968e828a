package im.bridge.webrtc

import kotlinx.coroutines.flow.StateFlow

/**
 * Звонок через WebRTC. Сигнализацию (Jingle) ведёт приложение: оно получает локальные SDP и
 * ICE-кандидаты через колбэки и передаёт сюда то, что пришло от собеседника.
 */
interface WebRtcCallManager {
    /** Текущий звонок; null — звонка нет. */
    val currentSession: StateFlow<CallSession?>

    /** Local offer (true) or answer (false), sent as session-initiate / session-accept. */
    var onLocalSdpCallback: ((sdp: String, isOffer: Boolean) -> Unit)?

    /** Local candidate (sdpMid, sdpMLineIndex, candidate), sent as transport-info. */
    var onIceCandidateCallback: ((sdpMid: String, sdpMLineIndex: Int, candidate: String) -> Unit)?

    /** ICE-restart offer (true) or answer (false), sent as transport-replace / transport-accept. */
    var onIceRestartSdpCallback: ((sdp: String, isOffer: Boolean) -> Unit)?

    /** An outgoing call sends its offer through [onLocalSdpCallback]; an incoming one waits for [acceptCall]. */
    fun startCall(jid: String, name: String, type: CallType, isOutgoing: Boolean)

    /** Answers the caller's offer; the answer goes out through [onLocalSdpCallback]. */
    fun acceptCall(sessionId: String, targetJid: String, offerSdp: String?)

    /** The callee's answer to our offer (session-accept). */
    fun setRemoteAnswer(sdp: String)

    /** The peer's ICE-restart offer (transport-replace) or answer (transport-accept). */
    fun applyRemoteIceRestart(sdp: String, isOffer: Boolean)

    /** A remote candidate; kept until the remote description is set. */
    fun addIceCandidate(sdpMid: String, sdpMLineIndex: Int, candidate: String)

    fun endCall()

    fun isCalling(): Boolean

    fun setMinimized(minimized: Boolean)
}
