/*
 * Shows a dialog for checking the OMEMO encryption of a chat with one contact. It reads this
 * account's identity from omemoManager and builds its pairing link from it. It follows the
 * contact's devices as a flow and counts encryption stats from the message list. These values go
 * to a status card and a security section, while the copy and own-QR flags live here as local
 * state and are handed down with setters.
 */
package im.bridge.crypto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import im.bridge.database.ChatMessage
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.ContactInfoSecurity

/**
 * Проверка шифрования чата: готовность OMEMO, устройства собеседника с их отпечатками,
 * доля зашифрованных сообщений, свой ключ (QR для сверки) и сканирование QR собеседника.
 */
@Composable
fun OmemoSecurityDialog(
    contactJid: String,
    contactName: String,
    userJid: String,
    omemoManager: OmemoManager,
    theme: ColorThemeConfig,
    onScanContactQr: () -> Unit,
    onDismiss: () -> Unit,
    messages: List<ChatMessage>,
) {
    val clipboardManager = LocalClipboardManager.current
    // The identity is fetched or created once per userJid and kept across recompositions; a
    // different userJid fetches again.
    val ownIdentity = remember(userJid) { omemoManager.getOrCreateOwnIdentity(userJid) }
    // The link is rebuilt only when the identity changes; buildPairingUri strips spaces from the
    // fingerprint and lowercases it.
    val ownPairingUri = remember(ownIdentity) {
        OmemoCrypto.buildPairingUri(ownIdentity.jid, ownIdentity.deviceId, ownIdentity.fingerprint)
    }
    // The flow follows the OMEMO layer, so a key verified by a scan shows at once.
    val devices by remember(contactJid) { omemoManager.getDevicesFlow(contactJid) }.collectAsState()
    // Keyed on the list, so the stats are counted again only when a list unequal to the previous
    // one is passed.
    val stats = remember(messages) { chatEncryptionStats(messages) }
    // Both flags start false and reset when the dialog leaves composition; children change them
    // only through the callbacks below.
    var copiedOwnToast by remember { mutableStateOf(false) }
    var showOwnQrCode by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Шифрование · $contactName", color = theme.text, fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // isOwnReady is called on each recomposition rather than remembered, so readiness
                // is read fresh every time.
                EncryptionCheckCard(
                    ready = omemoManager.isOwnReady(userJid),
                    devices = devices,
                    stats = stats,
                    theme = theme,
                    onRecheck = { omemoManager.recheck(contactJid) },
                )
                Spacer(Modifier.height(8.dp))
                // The contact counts as verified as soon as at least one of its devices has status
                // VERIFIED.
                ContactInfoSecurity(
                    theme = theme,
                    onScanQrClick = onScanContactQr,
                    isContactVerified = devices.any { it.status == OmemoTrustStatus.VERIFIED },
                    contactDevices = devices,
                    ownIdentity = ownIdentity,
                    clipboardManager = clipboardManager,
                    copiedOwnToast = copiedOwnToast,
                    onCopiedOwnToastChange = { copiedOwnToast = it },
                    showOwnQrCode = showOwnQrCode,
                    onShowOwnQrCodeChange = { showOwnQrCode = it },
                    ownPairingUri = ownPairingUri,
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { OmemoSecurityCloseLabel(theme) } },
        containerColor = theme.surface,
    )
}
