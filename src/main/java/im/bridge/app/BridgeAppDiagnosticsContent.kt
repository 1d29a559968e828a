/*
 * Renders the connection diagnostics panel of a status dialog. It shows a status dot with a
 * Russian label, the configured server address and the bridge mode. When log display is switched
 * on, it also shows a log section with copy, clear, share and send-to-developer actions above a
 * scrolling, color-coded event list. All state arrives as Compose State or MutableState owned by
 * the caller, so the panel recomposes when those values change. The only state it writes back is
 * clearing uploadLogSuccessUrl and uploadLogError; sending to the developer is left to the
 * sendLogToDeveloper callback, whose progress comes back through diagSending and diagSendStatus.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.getDeviceModelName
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppConnectionStatus
import im.bridge.platform.PlatformMediaPicker
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.lightField
import im.bridge.ui.successColor

/**
 * The dot color comes in as currentStatusColor and is not derived from xmppStatus here, so the
 * caller decides whether dot and label agree.
 */
@Composable
fun BridgeAppDiagnosticsContent(
    themeConfig: ColorThemeConfig,
    currentStatusColor: Color,
    xmppStatus: State<XmppConnectionStatus>,
    connectionConfig: MutableState<ServerConnectionConfig>,
    showLogsInStatusDialog: MutableState<Boolean>,
    dlgBtnBg: Color,
    sendLogToDeveloper: (String) -> Unit,
    clipboardManager: ClipboardManager,
    uploadLogSuccessUrl: MutableState<String?>,
    uploadLogError: MutableState<String?>,
    dlgDanger: Color,
    mediaPicker: PlatformMediaPicker,
    dlgBtnFg: Color,
    diagSending: MutableState<Boolean>,
    diagSendStatus: MutableState<String?>,
    recentLogsList: State<List<String>>,
    dlgOk: Color,
) {
    // The when has no else branch, so adding a constant to XmppConnectionStatus stops this from
    // compiling until the new constant gets a label here.
    val statusText = when (xmppStatus.value) {
        XmppConnectionStatus.CONNECTED      -> "Подключено к серверу"
        XmppConnectionStatus.CONNECTING     -> "Соединение с сервером..."
        XmppConnectionStatus.AUTHENTICATING -> "Авторизация..."
        XmppConnectionStatus.ERROR          -> "Ошибка подключения"
        XmppConnectionStatus.DISCONNECTED   -> "Отключено"
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(currentStatusColor))
            Spacer(Modifier.width(8.dp))
            Text(text = statusText, color = themeConfig.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(10.dp))
        // Reading connectionConfig.value inside composition makes the host, port and mode lines
        // refresh whenever the caller replaces the config.
        Text(
            text = "Сервер: ${connectionConfig.value.serverHost}:${connectionConfig.value.serverPort}",
            color = themeConfig.text.copy(alpha = 0.7f), fontSize = 12.sp
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "Режим моста: ${connectionConfig.value.proxyMode.name}",
            color = themeConfig.text.copy(alpha = 0.7f), fontSize = 12.sp
        )
        // The flag swaps a one-line reconnect hint for the whole log section; the reconnect
        // interval in the hint is literal text and is not read from any setting.
        if (!showLogsInStatusDialog.value) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "При потере связи клиент восстанавливает сессию автоматически каждые 1.5–8 сек.",
                color = themeConfig.text.copy(alpha = 0.5f), fontSize = 11.sp, lineHeight = 14.sp
            )
        } else {
            Spacer(Modifier.height(10.dp))
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Журнал событий:", color = themeConfig.text.copy(alpha = 0.8f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Copy reads the full log from BridgeLog at click time, not from
                        // recentLogsList, and leaves the clipboard untouched when that text is
                        // empty or only whitespace.
                        TextButton(onClick = {
                            val txt = BridgeLog.getAllLogsText()
                            if (txt.isNotBlank()) clipboardManager.setText(AnnotatedString(txt))
                        }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) { Text(Strings.get("copy_log"), fontSize = 10.sp, color = themeConfig.accent) }
                        Spacer(modifier = Modifier.width(4.dp))
                        // Clearing also resets both upload results, so a link or error from an
                        // earlier upload is not shown next to an emptied log.
                        TextButton(onClick = { BridgeLog.clearLogs(); uploadLogSuccessUrl.value = null; uploadLogError.value = null }, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                            Text("Очистить", fontSize = 10.sp, color = dlgDanger)
                        }
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Like the copy button, this share action fetches the full log only when
                    // tapped and does nothing if the log is blank.
                    Button(
                        onClick = {
                            val allText = BridgeLog.getAllLogsText()
                            if (allText.isNotBlank()) {
                                // Spaces become underscores and slashes become hyphens, so a model
                                // name cannot add a path separator to the file name; for example,
                                // "Pixel 7/Pro" at time 123456 gives
                                // bridge_log_Pixel_7-Pro_123456.txt.
                                val model = getDeviceModelName().replace(" ", "_").replace("/", "-")
                                val fileName = "bridge_log_${model}_${currentTimeMillis()}.txt"
                                mediaPicker.shareLogFile(text = allText, fileName = fileName, title = "Отправить лог-файл Bridge")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = dlgBtnBg),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text("📤 Отправить в мессенджер", fontSize = 10.sp, color = dlgBtnFg, lineHeight = 13.sp)
                    }
                    // This button repeats the share logic above and differs only in the share
                    // title and its outlined style, so any change to file naming has to be made in
                    // both handlers.
                    OutlinedButton(
                        onClick = {
                            val allText = BridgeLog.getAllLogsText()
                            if (allText.isNotBlank()) {
                                val model = getDeviceModelName().replace(" ", "_").replace("/", "-")
                                val fileName = "bridge_log_${model}_${currentTimeMillis()}.txt"
                                mediaPicker.shareLogFile(text = allText, fileName = fileName, title = "Поделиться файлом лога")
                            }
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        Text("📁 Поделиться файлом лога", fontSize = 10.sp, color = themeConfig.text, lineHeight = 13.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The button is disabled while diagSending is true, so taps during a send do
                // nothing; it becomes active again once that flag returns to false, and "app" is
                // the only argument passed to the callback.
                Button(
                    onClick = { sendLogToDeveloper("app") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !diagSending.value,
                    colors = ButtonDefaults.buttonColors(containerColor = dlgBtnBg),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                ) {
                    Text("📧 Отправить разработчику", fontSize = 10.sp, color = dlgBtnFg, lineHeight = 13.sp)
                }
                // The progress or result message is shown only while diagSendStatus holds a value;
                // setting it to null removes the line and its spacer.
                diagSendStatus.value?.let { statusMsg ->
                    Spacer(Modifier.height(4.dp))
                    Text(text = statusMsg, color = themeConfig.text.copy(alpha = 0.8f), fontSize = 10.sp, lineHeight = 13.sp)
                }
                // A success link takes priority, so if both upload states are set only the link is
                // shown and the error stays hidden.
                if (uploadLogSuccessUrl.value != null) {
                    Spacer(Modifier.height(4.dp))
                    Text("✅ Файл сохранён на сервере! Ссылка скопирована:\n${uploadLogSuccessUrl.value}", color = themeConfig.successColor(), fontSize = 10.sp, lineHeight = 13.sp)
                } else if (uploadLogError.value != null) {
                    Spacer(Modifier.height(4.dp))
                    Text("❌ ${uploadLogError.value}", color = Color(0xFFEF4444), fontSize = 10.sp)
                }
            }
            Spacer(Modifier.height(4.dp))
            // The log area has a fixed height of 200dp whatever the number of entries; dark themes
            // use a hard-coded dark fill, and light themes take theirs from lightField.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (themeConfig.isDark) Color(0xFF111B21) else themeConfig.lightField())
                    .padding(8.dp)
            ) {
                // A placeholder replaces the list only when recentLogsList is empty, so the
                // LazyColumn is never composed with zero items.
                if (recentLogsList.value.isEmpty()) {
                    Text("Журнал пуст. Новые события появятся здесь.", color = themeConfig.text.copy(alpha = 0.5f), fontSize = 11.sp)
                } else {
                    // Reversing the list and then laying it out in reverse keeps the original
                    // visual order while anchoring the view at the bottom; for example, [a, b, c]
                    // becomes [c, b, a], index 0 (c) is drawn lowest, and a ends up at the top.
                    LazyColumn(modifier = Modifier.fillMaxSize(), reverseLayout = true) {
                        items(recentLogsList.value.reversed().size) { idx ->
                            val msg = recentLogsList.value.reversed()[idx]
                            // The tags are matched anywhere in the message and the first match
                            // wins, in the order e, w, s, xi/xo, p; for example, a line holding
                            // both "[w]" and "[e]" is drawn in the danger color.
                            val msgColor = when {
                                msg.contains("[e]") -> dlgDanger
                                msg.contains("[w]") -> Color(0xFFFFB74D)
                                msg.contains("[s]") -> dlgOk
                                msg.contains("[xi]") || msg.contains("[xo]") -> Color(0xFF80CBC4)
                                msg.contains("[p]") -> Color(0xFFCE93D8)
                                else -> themeConfig.text.copy(alpha = 0.7f)
                            }
                            // The monospace font keeps aligned columns in log lines, such as
                            // timestamps and tags, lined up.
                            Text(text = msg, color = msgColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace, lineHeight = 14.sp)
                        }
                    }
                }
            }
        }
    }
}
