/*
 * Uploads all collected log text through the XMPP client, then reports the outcome through Compose
 * state. On success, the returned URL is stored and copied to the clipboard. In every case a
 * status line is set before the sending flag is cleared.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import im.bridge.BridgeLog
import im.bridge.diagnostics.DiagnosticLogUploader
import im.bridge.network.xmpp.XmppClient

suspend fun sendDiagnosticLog(
    xmppClient: XmppClient,
    kind: String,
    diagSendStatus: MutableState<String?>,
    diagSending: MutableState<Boolean>,
    uploadLogSuccessUrl: MutableState<String?>,
    clipboardManager: ClipboardManager,
) {
    val text = BridgeLog.getAllLogsText()
    val result = DiagnosticLogUploader.send(xmppClient, text, kind)
    // The size shown is bytes / 1024 + 1, so 1500 bytes shows as 2 KB and 2048 bytes as 3 KB.
    val status = when (result) {
        is DiagnosticLogUploader.Result.Sent -> {
            // The link is shown and copied ("Ссылка скопирована").
            uploadLogSuccessUrl.value = result.url
            clipboardManager.setText(AnnotatedString(result.url))
            "✅ Лог отправлен разработчику (зашифрован, ${result.bytes / 1024 + 1} КБ)"
        }
        is DiagnosticLogUploader.Result.Failed ->
            "❌ Не отправлено: ${result.reason}"
    }
    diagSendStatus.value = status
    diagSending.value = false
}
