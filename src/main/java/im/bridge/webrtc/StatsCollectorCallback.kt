/*
 * Turns one WebRTC stats report into the call's session state. It sums bytes and inbound losses
 * over the RTP streams, takes RTT and bandwidth from the nominated succeeded candidate pair, reads
 * DTLS and SRTP details from transport entries, and names the route from the local candidate of
 * the active pair. Interval figures are differences against totals the manager kept from the
 * previous report, so each run stores lastBytesSent, lastBytesReceived and lastLostIn for the next
 * one; the seconds counter is only read. Two weak reports in a row switch a video call to audio
 * only by disabling the local video track.
 */
package im.bridge.webrtc

import im.bridge.BridgeLog
import kotlin.jvm.internal.Ref
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/*
  Собирает статистику WebRTC для звонка: трафик, RTT, потери, шифрование и маршрут.
  При устойчиво слабом канале выключает своё видео.
 */
internal class StatsCollectorCallback(
    private val manager: AndroidWebRtcCallManager,
    private val seconds: Ref.IntRef
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport?) {
        report ?: return

        // Тип соединения для статуса; уточняется по активной паре кандидатов.
        var connectionType = if (manager.lastBytesSent <= 0L) "Подключение..." else "Relay (TURN/TLS)"
        var bytesSentTotal = 0L
        var bytesRecvTotal = 0L
        var packetsLostTotal = 0L
        var currentRttMs: Long? = null
        var availableBwKbps: Long? = null
        var inFps: Number? = null

        // Outbound video stats & quality limitation reason & frame size.
        var outFrameWidth: Number? = null
        var outFrameHeight: Number? = null
        var outFps: Number? = null
        var qualityLimitationReason: String? = null

        // Encryption details
        var dtlsState: String? = null
        var srtpCipher: String? = null
        var dtlsCipher: String? = null
        var tlsVersion: String? = null
        var routingType: String? = null

        // Bytes and losses are summed over every stream, but the video frame fields and the
        // transport strings keep whichever matching entry comes last in iteration order.
        for (s in report.statsMap.values) {
            val m = s.members
            when (s.type) {
                "outbound-rtp" -> {
                    bytesSentTotal += (m["bytesSent"] as? Number)?.toLong() ?: 0L
                    if (m["kind"] == "video") {
                        outFrameWidth = m["frameWidth"] as? Number
                        outFrameHeight = m["frameHeight"] as? Number
                        outFps = m["framesPerSecond"] as? Number
                        qualityLimitationReason = m["qualityLimitationReason"] as? String
                    }
                }
                "inbound-rtp" -> {
                    bytesRecvTotal += (m["bytesReceived"] as? Number)?.toLong() ?: 0L
                    packetsLostTotal += (m["packetsLost"] as? Number)?.toLong() ?: 0L
                    if (m["kind"] == "video") inFps = m["framesPerSecond"] as? Number
                }
                "transport" -> {
                    (m["dtlsState"] as? String)?.let { dtlsState = it }
                    (m["srtpCipher"] as? String)?.let { srtpCipher = it }
                    (m["dtlsCipher"] as? String)?.let { dtlsCipher = it }
                    (m["tlsVersion"] as? String)?.let { tlsVersion = it }
                }
                "candidate-pair" -> {
                    val state = m["state"] as? String
                    val isNominated = (m["nominated"] as? Boolean) == true
                    if (isNominated && state == "succeeded") {
                        // currentRoundTripTime is in seconds, so 0.25 becomes 250 ms; a missing
                        // value keeps whatever an earlier pair gave.
                        currentRttMs = (m["currentRoundTripTime"] as? Number)?.let { (it.toDouble() * 1000).toLong() } ?: currentRttMs
                        m["availableOutgoingBitrate"]?.let { v ->
                            val bwe = (v as? Number)?.toLong() ?: return@let
                            // bps → кбит/с
                            availableBwKbps = bwe / 1000
                        }
                    }
                    // Маршрут по локальному кандидату активной пары: candidateType = host (прямое P2P),
                    // srflx (STUN, P2P через NAT), relay (через TURN). Пара активна, если она succeeded
                    // или nominated; приоритет за nominated.
                    val active = state == "succeeded" || isNominated
                    if (active) {
                        val localCandId = m["localCandidateId"] as? String
                        // The candidate type comes from looking up localCandidateId as a key in
                        // the same report; if that entry is missing, cand stays null and the pair
                        // changes nothing.
                        val cand = localCandId?.let { report.statsMap[it]?.members?.get("candidateType") as? String }
                        // A nominated pair always overwrites the route, while a pair that has only
                        // succeeded fills it only if it is still empty, so the nominated pair wins
                        // in either order.
                        if (cand != null && (isNominated || routingType == null)) {
                            val cm = report.statsMap[localCandId]?.members ?: emptyMap()
                            val protocol = (cm["protocol"] as? String)?.uppercase()
                            val relayProtocol = (cm["relayProtocol"] as? String)?.uppercase()
                            // Часть url после последнего ':' без параметров запроса.
                            val relayHost = (cm["url"] as? String)
                                ?.substringAfterLast(':')?.substringBefore('?')
                            // Example: url "turn:relay:3478?transport=udp" with relayProtocol
                            // "udp" gives relayHost "3478" and the label "TURN UDP:3478".
                            routingType = when (cand.lowercase()) {
                                "relay" -> "через сервер (TURN ${relayProtocol ?: "?"}${relayHost?.let { ":$it" } ?: ""})"
                                else -> "напрямую между телефонами (${protocol ?: "?"})"
                            }
                        }
                        if (cand != null) {
                            // Unlike routingType, connectionType is overwritten by every active
                            // pair with a known candidate type, so the last pair iterated wins.
                            connectionType = when (cand.lowercase()) {
                                "host" -> "Local (P2P Host)"
                                "srflx" -> "STUN (P2P NAT)"
                                "relay" -> "TURN/TLS (Relay)"
                                else -> cand
                            }
                        }
                    }
                }
            }
        }

        // Суммарный битрейт за интервал, кбит/с.
        var bitrateKbps = 0
        // No rate is computed until a previous report has stored sent bytes. Example: 250000 more
        // bytes sent and 125000 more received give (375000*8)/1000 = 3000 kbps, and a drop in the
        // totals counts as 0.
        if (manager.lastBytesSent > 0L) {
            val dOut = bytesSentTotal - manager.lastBytesSent
            val dIn = bytesRecvTotal - manager.lastBytesReceived
            val kbps = ((dOut + dIn).coerceAtLeast(0L) * 8L) / 1000L
            bitrateKbps = kbps.toInt()
        }

        // Потери входящих пакетов за интервал между измерениями.
        val dLostIn = (packetsLostTotal - manager.lastLostIn).coerceAtLeast(0L)
        // Stored right away, so the next report measures its losses from this total.
        manager.lastLostIn = packetsLostTotal

        // Канал слабый: RTT >= 1500 мс или потеряно >= 20 пакетов за интервал.
        val isDegraded = ((currentRttMs ?: 0L) >= 1500L) || (dLostIn >= 20L)

        // Два слабых измерения подряд — переход на только звук.
        manager.degradedSamples = if (isDegraded) manager.degradedSamples + 1 else 0
        // Any good report resets the counter to zero. For example, a report with an RTT of 1600 ms
        // followed by one with 25 lost packets reaches 2. Nothing here clears autoAudioOnly, so
        // the switch happens only once.
        if (manager.degradedSamples >= 2 && !manager.autoAudioOnly) {
            // Try automatic adaptation: downgrade to audio-only when video enabled.
            val s = manager._currentSession.value
            // For an audio call, or when the camera is already off, autoAudioOnly stays false, so
            // a later run of weak reports can still trigger the switch.
            if (s != null && s.type == CallType.VIDEO && s.isCameraEnabled) {
                manager.autoAudioOnly = true
                BridgeLog.w(
                    "BridgeWebRtc",
                    "Weak channel (rtt=${currentRttMs ?: "?"}ms, lost+${dLostIn} in 2s, 2 samples in a row): turning own video off, audio only"
                )
                // Локальный трек не удаляется, а только выключается.
                manager.localVideoTrack?.setEnabled(false)
            }
        }

        // Диагностика в лог на каждом втором тике.
        if (seconds.element % 2 == 0 && manager.lastBytesSent > 0L) {
            // These per-direction rates use the previous totals, which is why logging runs before
            // lastBytesSent and lastBytesReceived are overwritten below.
            val outKbps = (((bytesSentTotal - manager.lastBytesSent).coerceAtLeast(0L)) * 8L) / 1000L
            val inKbps = (((bytesRecvTotal - manager.lastBytesReceived).coerceAtLeast(0L)) * 8L) / 1000L
            BridgeLog.i(
                "BridgeWebRtc",
                "Call stats t=${seconds.element}s: out=${outKbps}kbps in=${inKbps}kbps rtt=${currentRttMs ?: "?"}ms " +
                    "bwe=${availableBwKbps ?: "?"}kbps lostIn=$packetsLostTotal " +
                    "inFps=${inFps ?: "-"} out=${outFrameWidth ?: "-"}x${outFrameHeight ?: "-"}@${outFps ?: "-"} " +
                    "limit=${qualityLimitationReason ?: "-"} " +
                    "cap=${manager.videoCapBps?.takeIf { it > 0 }?.let { "${it / 1000}k" } ?: "none"}"
            )
        }

        // The totals are saved only after every use of the old values; saving them earlier would
        // make every interval difference zero.
        manager.lastBytesSent = bytesSentTotal
        manager.lastBytesReceived = bytesRecvTotal

        // With no current session, the safe call yields null and the session stays null.
        manager._currentSession.value = manager._currentSession.value?.copy(
            durationSeconds = seconds.element,
            // При autoAudioOnly камера всегда считается выключенной.
            isCameraEnabled = if (manager.autoAudioOnly) false else (manager._currentSession.value?.isCameraEnabled ?: true),
            bytesSent = bytesSentTotal,
            bytesReceived = bytesRecvTotal,
            bitrateKbps = bitrateKbps,
            // Тип соединения; при autoAudioOnly — с пометкой о слабом канале.
            transportType = when {
                manager.autoAudioOnly -> "$connectionType · слабый канал: только звук"
                else -> connectionType
            },
            encryption = if (dtlsState != null) {
                // Encryption info is replaced only when a transport entry gave a DTLS state;
                // otherwise the previous report's info is kept.
                CallEncryptionInfo(
                    dtlsState = dtlsState,
                    srtpCipher = srtpCipher,
                    dtlsCipher = dtlsCipher,
                    tlsVersion = tlsVersion,
                    route = routingType ?: "маршрут ещё выбирается"
                )
            } else {
                manager._currentSession.value?.encryption
            }
        )
    }
}
