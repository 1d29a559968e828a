/*
 * Counts a chat's messages by encryption, rates a chat's protection from this device's readiness
 * and the peer's devices, and draws a Compose card that reports these checks. The caller builds
 * ChatEncryptionStats with chatEncryptionStats and passes it to EncryptionCheckCard, together with
 * the readiness flag and the peer devices. The card turns these inputs into three CheckLine rows
 * and a recheck button. encryptionLevel works apart from the card and only reads the readiness
 * flag and the device trust statuses.
 */
package im.bridge.crypto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.database.ChatMessage
import im.bridge.database.MessageDeliveryStatus
import im.bridge.database.MessageType
import im.bridge.ui.ColorThemeConfig

/**
 * Сводка шифрования переписки. Журналы звонков не учитываются, как и исходящие
 * в статусе SENDING / FAILED; входящие учитываются все.
 */
fun chatEncryptionStats(messages: List<ChatMessage>): ChatEncryptionStats {
    // Each counted message raises total and exactly one of encrypted, plainIn or plainOut, so
    // total always equals their sum.
    var total = 0
    var encrypted = 0
    var plainIn = 0
    var plainOut = 0
    messages.forEach { m ->
        if (m.type == MessageType.CALL_LOG || m.id.startsWith("call_")) return@forEach
        // Incoming messages count whatever their status, while outgoing ones count only once they
        // are past SENDING and are not FAILED.
        val countable = m.isIncoming ||
                (m.status != MessageDeliveryStatus.SENDING && m.status != MessageDeliveryStatus.FAILED)
        if (!countable) return@forEach
        total++
        when {
            // Encryption is checked first, so the direction split applies only to plain messages.
            // For example, 2 encrypted incoming, 1 plain incoming, 1 plain sent outgoing and 1
            // FAILED outgoing give total 4, encrypted 2, plainIn 1 and plainOut 1.
            m.isEncrypted -> encrypted++
            m.isIncoming -> plainIn++
            else -> plainOut++
        }
    }
    return ChatEncryptionStats(total, encrypted, plainIn, plainOut)
}

/** Уровень защищённости для конкретного чата: VERIFIED, если сверен ключ хотя бы одного устройства. */
fun encryptionLevel(ownReady: Boolean, devices: List<OmemoDevice>): EncryptionLevel = when {
    // This branch comes first, so UNAVAILABLE wins even if some device is VERIFIED.
    !ownReady || devices.isEmpty() -> EncryptionLevel.UNAVAILABLE
    // One VERIFIED device is enough. Any other non-empty device list gives ENCRYPTED.
    devices.any { it.status == OmemoTrustStatus.VERIFIED } -> EncryptionLevel.VERIFIED
    else -> EncryptionLevel.ENCRYPTED
}

/**
 * Краткий отчёт «проверка шифрования»: готовность этого устройства, устройства собеседника
 * со статусом сверки их ключей и доля зашифрованных сообщений переписки.
 */
@Composable
fun EncryptionCheckCard(
    ready: Boolean,
    devices: List<OmemoDevice>,
    stats: ChatEncryptionStats,
    theme: ColorThemeConfig,
    onRecheck: () -> Unit,
) {
    val good = Color(0xFF25D366)
    val bad = Color(0xFFE53935)
    val warn = Color(0xFFF9A825)
    val verifiedCount = devices.count { it.status == OmemoTrustStatus.VERIFIED }
    // A device counts as having a received key only when its fingerprint is non-empty. This number
    // appears only in the unverified peer line.
    val fprCount = devices.count { it.fingerprint.isNotEmpty() }

    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(theme.surface)
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Проверка шифрования", color = theme.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))

        // Готовность этого устройства.
        val readyIcon = if (ready) "✅" else "❌"
        val readyText = if (ready)
            "Это устройство: OMEMO готово"
        else
            "Это устройство: OMEMO не готово (нет подключения к серверу или ключи ещё публикуются)"
        // A not-ready state is shown in red, and a ready state uses the theme text colour.
        CheckLine(readyIcon, readyText, if (ready) theme.text else bad)

        // Устройства собеседника и сверка их ключей.
        val peerLine = when {
            devices.isEmpty() -> Pair("❌",
                "Собеседник: нет OMEMO — сообщения ему не отправляются (без шифрования Bridge не шлёт)")
            // The verified branch is tested before the unverified one. For example, 3 devices with
            // 1 VERIFIED show a check mark with counts 3 and 1.
            verifiedCount > 0 -> Pair("✅",
                "Собеседник: устройств с OMEMO — ${devices.size}, ключи проверены у $verifiedCount")
            else -> Pair("🔒",
                "Собеседник: устройств с OMEMO — ${devices.size} (ключ получен у $fprCount). " +
                        "Ключи не сверены: сверьте отпечатки ниже или QR-код")
        }
        CheckLine(peerLine.first, peerLine.second,
            if (devices.isEmpty()) bad else theme.text)

        // Доля зашифрованных сообщений переписки.
        val plainTotal = stats.plainIncoming + stats.plainOutgoing
        // The empty case is tested first, so a thread with no counted messages shows a bullet
        // rather than "all 0 encrypted". For example, total 5, encrypted 3, plainIncoming 2 and
        // plainOutgoing 0 take the warning branch.
        val threadLine = when {
            stats.total == 0 -> Pair("•", "Переписка: сообщений пока нет")
            plainTotal == 0 -> Pair("✅", "Переписка: все ${stats.total} сообщений зашифрованы")
            else -> Pair("⚠️",
                "Переписка: зашифровано ${stats.encrypted} из ${stats.total}. " +
                        "Без шифрования: входящих ${stats.plainIncoming}, исходящих ${stats.plainOutgoing} " +
                        "(старые, до OMEMO, или от клиента без OMEMO) — помечены 🔓")
        }
        // When total is 0, plainTotal is also 0, so an empty thread keeps the theme text colour
        // instead of the warning colour.
        CheckLine(threadLine.first, threadLine.second, if (plainTotal == 0) theme.text else warn)

        Spacer(Modifier.height(8.dp))
        // The card holds no state of its own, so a recheck shows new results only when the caller
        // recomposes the card with fresh arguments.
        OutlinedButton(onClick = onRecheck, modifier = Modifier.fillMaxWidth()) {
            Text("🔄 Перепроверить", color = theme.accent, fontSize = 13.sp)
        }
    }
}

@Composable
private fun CheckLine(icon: String, text: String, color: Color) {
    // Top alignment keeps the icon level with the first line when the text wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(icon, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = color, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
