/*
 * Renders a bridge status card purely from the values passed in and keeps no state of its own, so
 * Compose redraws it whenever the host, state or byte counters change. The carrier state is mapped
 * once to a colour and a label, which the dot and the status line then share. Both byte counters
 * go through formatBytes. The two buttons do nothing themselves; they only forward taps to the
 * lambdas the caller supplies.
 */
package im.bridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.network.proxy.CarrierState

/**
 * Карточка состояния моста: хост, статус соединения, объём трафика
 * и кнопки переподключения и отправки ссылки.
 */
@Composable
fun ProxyStatusCard(
    host: String,
    state: CarrierState,
    sent: Long,
    received: Long,
    onReconnectClick: () -> Unit,
    onShareClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The theme is read from a composition local, so the card takes its surface, text and accent
    // colours from whatever provider encloses it.
    val config = LocalBridgeTheme.current
    // Both when blocks list every CarrierState case without an else, so adding a new state to the
    // enum stops this file compiling until it gets a colour and a label here.
    val statusColor = when (state) {
        CarrierState.CONNECTED -> config.successColor()
        CarrierState.CONNECTING -> Color(0xFFEAB308)
        CarrierState.FAILED -> ErrorRed
        CarrierState.DISCONNECTED -> Color(0xFF64748B)
        CarrierState.IDLE -> config.text.copy(alpha = 0.5f)
    }

    // Each label is shown after the "Статус: " prefix and takes the same colour as the dot, so the
    // state is shown both by text and by colour.
    val statusText = when (state) {
        CarrierState.CONNECTED -> "Активен (HTTPS BOSH TLS 1.3)"
        CarrierState.CONNECTING -> "Подключение..."
        CarrierState.FAILED -> "Сбой связи (требуется повтор)"
        CarrierState.DISCONNECTED -> "Отключено"
        CarrierState.IDLE -> "Ожидание"
    }

    // The same 20 dp rounded shape is passed to both clip and border so the outline follows the
    // clipped background; padding comes last so it insets the content rather than the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(config.surface)
            .border(1.dp, config.text.copy(alpha = 0.15f), RoundedCornerShape(20.dp))
            .padding(18.dp)
    ) {
        // A 12 dp dot in the state colour sits before the host line, centred vertically on the
        // text.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(statusColor)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = "Анти-DPI Мост: $host",
                color = config.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "Статус: $statusText",
            color = statusColor,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(14.dp))

        // SpaceBetween pushes the sent column to the left edge and the received column to the
        // right edge.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                Text("⬆ Отправлено", color = config.text.copy(alpha = 0.6f), fontSize = 12.sp)
                Text(formatBytes(sent), color = config.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Column {
                Text("⬇ Принято", color = config.text.copy(alpha = 0.6f), fontSize = 12.sp)
                Text(formatBytes(received), color = config.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Both buttons use weight 1f within this row, so they split the width left after the 10 dp
        // gap equally, whatever their label lengths.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(
                onClick = onReconnectClick,
                modifier = Modifier.weight(1f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = bridgeButtonColors(config),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    WhatsAppRefreshIcon(tint = config.onButton(), modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Переподключить",
                        color = config.onButton(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
            // The share button uses a translucent accent fill, whereas the reconnect button takes
            // its colours from bridgeButtonColors, which keeps the two actions visually distinct.
            Button(
                onClick = onShareClick,
                modifier = Modifier.weight(1f).height(44.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = config.accent.copy(alpha = 0.14f),
                    contentColor = config.accent
                ),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                    WhatsAppLinkIcon(tint = config.accent, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Поделиться",
                        color = config.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Values are truncated to one decimal, not rounded. For example, 1536 bytes gives 1.5 КБ, and 2047
 * bytes gives 1.9 КБ (1.999 × 10 = 19.99, which truncates to 19, then 19 / 10.0 = 1.9).
 */
private fun formatBytes(bytes: Long): String {
    // Any value below 1024 returns here as a raw count, including negative values, which are
    // printed unchanged.
    if (bytes < 1024) return "$bytes Б"
    val kb = bytes / 1024.0
    // 1048575 bytes is still just under 1024 KB and shows as 1023.9 КБ; 1048576 bytes falls
    // through and becomes 1.0 МБ.
    if (kb < 1024) return "${(kb * 10).toLong() / 10.0} КБ"
    val mb = kb / 1024.0
    // There is no larger unit, so gigabyte-scale totals stay in megabytes; for example, 2 GiB is
    // shown as 2048.0 МБ.
    return "${(mb * 10).toLong() / 10.0} МБ"
}
