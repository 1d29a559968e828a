/*
 * Checks that the log is non-blank and the client is connected, encrypts the log with a fixed key,
 * asks the XMPP server for an upload slot sized to the ciphertext, uploads the ciphertext, then
 * sends the download link to a fixed address. Each failing step ends the call at once with Failed;
 * none is retried.
 */
package im.bridge.diagnostics

import im.bridge.BridgeLog
import im.bridge.getAppVersionName
import im.bridge.currentTimeMillis
import im.bridge.getDeviceModelName
import im.bridge.network.xmpp.XmppClient
import im.bridge.network.xmpp.XmppConnectionStatus

object DiagnosticLogUploader {

    /**
     * Outcome of send; Failed reasons are short Russian messages.
     */
    sealed class Result {
        /**
         * Holds the encrypted payload size, not the log length, and the uploaded file's link.
         */
        data class Sent(val bytes: Int, val url: String) : Result()
        data class Failed(val reason: String) : Result()
    }

    /** Шифрует лог, загружает его на сервер и отправляет ссылку на DIAG_JID. */
    suspend fun send(xmppClient: XmppClient, logText: String, kind: String): Result {
        if (logText.isBlank()) return Result.Failed("лог пуст")
        if (xmppClient.connectionStatus.value != XmppConnectionStatus.CONNECTED) {
            return Result.Failed("нет подключения к серверу")
        }
        // Any Throwable from sealing is logged and becomes null, so it ends the call like a null
        // result.
        val payload = try {
            sealDiagnosticLog(logText.encodeToByteArray(), DIAG_PUBLIC_KEY)
        } catch (t: Throwable) {
            BridgeLog.e("BridgeDiag", "Log encryption failed: ${t.message}")
            null
        } ?: return Result.Failed("шифрование недоступно на этом устройстве")

        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "Pixel 7 Pro" gives "Pixel_7_Pro".
        val deviceSlug = getDeviceModelName().replace(Regex("[^A-Za-z0-9._-]"), "_")
        val filename = "bridge-diag-$kind-$deviceSlug-${currentTimeMillis()}.bin"
        // The slot is requested for the encrypted size, which must match the bytes uploaded next.
        val slot = xmppClient.requestUploadSlot(filename, payload.size.toLong(), "application/octet-stream")
            ?: return Result.Failed("сервер не выдал место для загрузки")
        if (!xmppClient.uploadFile(payload, slot.putUrl, "application/octet-stream")) {
            return Result.Failed("загрузка не удалась")
        }

        // A version tag, the download link, then space-separated key=value fields.
        val body = "bridge-diag/1 ${slot.getUrl} kind=$kind v=${getAppVersionName()} device=$deviceSlug"
        xmppClient.sendServiceMessage(DIAG_JID, body)
        BridgeLog.i("BridgeDiag", "Diagnostic log sent: kind=$kind, ${payload.size} bytes encrypted")
        return Result.Sent(payload.size, slot.getUrl)
    }

    /**
     * Key passed to sealDiagnosticLog for every log.
     */
    const val DIAG_PUBLIC_KEY =
        "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxhZ7G3VPqTv3Ldb/BFb6FpP8dRl+Hkcw7rR0B6FwDPDLpx9YQ3RroOYOezvZH7BR2Q7vDoQNZfJzCxyJkKejYayt/jzs9Pu1XutB9aUt/tzaOwpxTWI5p1yMwniVPE9LbSxjEHvB9AMq0vqo3BQzZWkWacu30fRb6oqaZ8ah51uRefT+SvaGckG5gTxsdWuCM6ePWv/ZzW8TChXexcbwAge/OzHnVejglVgb92ny1gdfewUmP+irMniwTjwWdXZrKBBvHPZH4xGz7kHI8FWEZsZUB2P5Lfob/mk6FPJiI4q/zo12sbpPQsfLcBh/pxRLAkffVWtWo9J9dVQDbxj71L+sCFrN4sjxQOLfNjjsIlEaDXzos3wS9U6RdiLnVIogx+eD0mcAch5OjL302HBZ9HLPhYliMX/VMVGMMKGI5UDT+hUPQOy38oQZmFcbfNVbbetLrAAQpUh3qJueMw6SFr64P+WZoTTi5aDShJjqpLtBPZ+0g75OfoRA6rcQMNXjAgMBAAE="
    const val DIAG_JID = "diag@bridge-diagnostics.example"
}
