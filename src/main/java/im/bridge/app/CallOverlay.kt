package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.BridgeLog
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppForms
import im.bridge.network.xmpp.XmppXmlCodec
import im.bridge.platform.PlatformBackHandler
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.WhatsAppEndCallIcon
import im.bridge.ui.successColor
import im.bridge.webrtc.CallSession
import im.bridge.webrtc.CallState
import im.bridge.webrtc.CallType
import im.bridge.webrtc.WebRtcCallManager
import im.bridge.webrtc.WebRtcVideoRenderer

/**
 * The call screen: peer, state and duration, the security code both sides compare, the encryption
 * of the media, video when there is any, and the minimise, log and end actions.
 */
@Composable
internal fun CallOverlay(
    session: CallSession,
    callManager: WebRtcCallManager,
    themeConfig: ColorThemeConfig,
    onMinimize: () -> Unit,
    onShowCallLogs: () -> Unit,
    onEndCall: () -> Unit,
) {
    // Shown means not minimised; back minimises to the banner instead of leaving the call.
    LaunchedEffect(Unit) { callManager.setMinimized(false) }
    val minimize = {
        callManager.setMinimized(true)
        onMinimize()
    }
    PlatformBackHandler(onBack = minimize)

    Box(Modifier.fillMaxSize().background(Color(0xFF0B141A))) {
        val isVideo = session.type == CallType.VIDEO
        if (isVideo) {
            WebRtcVideoRenderer(session.remoteVideoTrack, mirror = false, overlay = false, modifier = Modifier.fillMaxSize())
        }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    "⌄ Свернуть", color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = minimize).padding(8.dp),
                )
                Text(
                    "Журнал", color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onShowCallLogs).padding(8.dp),
                )
            }
            Spacer(Modifier.height(32.dp))
            if (!isVideo) {
                Box(
                    Modifier.size(96.dp).clip(CircleShape).background(themeConfig.accent),
                    contentAlignment = Alignment.Center,
                ) { Text(session.displayName.take(1).uppercase().ifBlank { "?" }, color = Color.White, fontSize = 40.sp) }
                Spacer(Modifier.height(16.dp))
            }
            Text(session.displayName, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // 125 s reads "02:05".
            val duration = "${(session.durationSeconds / 60).toString().padStart(2, '0')}:${(session.durationSeconds % 60).toString().padStart(2, '0')}"
            Text(
                when (session.state) {
                    CallState.IDLE, CallState.CONNECTING -> "Соединение…"
                    CallState.RINGING -> "Вызов…"
                    CallState.CONNECTED -> duration
                    CallState.ENDED -> "Звонок завершён"
                },
                color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp,
            )
            Spacer(Modifier.height(24.dp))
            // The code comes from both DTLS fingerprints, so the same emoji on both phones means no
            // one sits in between.
            session.securityCode?.let { code ->
                Column(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f)).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Код безопасности", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    Text(code, fontSize = 26.sp, modifier = Modifier.padding(vertical = 4.dp))
                    Text("Сверьте эмодзи с собеседником", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(12.dp))
            }
            session.encryption?.let { enc ->
                Text(
                    when {
                        enc.isEncrypted -> "🔒 DTLS-SRTP" + listOfNotNull(enc.srtpCipher, enc.dtlsVersionLabel).joinToString(", ", " (", ")") + " · ${enc.route}"
                        enc.isBroken -> "⚠️ Шифрование прервано (${enc.dtlsState})"
                        else -> "🔓 Шифрование устанавливается (${enc.dtlsState})"
                    },
                    color = if (enc.isEncrypted) themeConfig.successColor() else Color(0xFFF9A825), fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }
            if (session.state == CallState.CONNECTED) {
                Text("${session.bitrateKbps} кбит/с · ${session.transportType}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            if (isVideo) {
                WebRtcVideoRenderer(
                    session.localVideoTrack, mirror = session.isFrontCamera, overlay = true,
                    modifier = Modifier.align(Alignment.End).size(width = 110.dp, height = 150.dp).clip(RoundedCornerShape(10.dp)),
                )
                Spacer(Modifier.height(16.dp))
            }
            Column(
                Modifier.clip(CircleShape).clickable(onClick = onEndCall).padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFEF4444)), contentAlignment = Alignment.Center) {
                    WhatsAppEndCallIcon(tint = Color.White, modifier = Modifier.size(28.dp))
                }
                Text("Завершить", color = Color.White, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}

/** Tells the peer that call [sid] has ended (Jingle session-terminate, reason success). */
internal suspend fun endCallNotify(xmppClient: XmppClient, toJid: String, sid: String) {
    val sent = xmppClient.transport.sendStanza(XmppXmlCodec.buildJingleSessionTerminate(XmppForms.newId("jingle"), toJid, sid))
    if (!sent) BridgeLog.w("BridgeCall", "session-terminate for $sid not sent")
}

/** The same end notice, sent when the call is ended from the minimised banner. */
internal suspend fun endCallNotifyFromBanner(xmppClient: XmppClient, toJid: String, sid: String) {
    BridgeLog.i("BridgeCall", "Call $sid ended from the banner")
    endCallNotify(xmppClient, toJid, sid)
}
