package im.bridge.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.crypto.OmemoDevice
import im.bridge.crypto.OmemoOwnIdentity
import im.bridge.crypto.OmemoSecurityCopyLabel
import im.bridge.crypto.OmemoSecurityQrToggleLabel
import im.bridge.crypto.OmemoSecurityScanLabel
import im.bridge.crypto.OmemoTrustStatus
import im.bridge.database.ChatConversation
import im.bridge.qr.QrCodeView

// Sections of ContactInfoScreen below the header.

private fun fingerprintGroups(fingerprint: String): String = fingerprint.chunked(8).joinToString(" ")

/** Group members; the owner of the group may add members and remove anyone but himself. */
@Composable
internal fun ContactInfoMembers(
    conversation: ChatConversation,
    theme: ColorThemeConfig,
    onAddMemberClick: (() -> Unit)?,
    currentUserJid: String,
    canManageGroup: Boolean,
    onRemoveMember: ((String) -> Unit)?,
) {
    val self = currentUserJid.substringBefore("/")
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Участники: ${conversation.groupMembers.size}",
                color = theme.mutedText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (canManageGroup && onAddMemberClick != null) {
                Row(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onAddMemberClick).padding(6.dp)) {
                    ContactInfoAddButton(theme)
                }
            }
        }
        conversation.groupMembers.forEach { jid ->
            val isSelf = jid.equals(self, ignoreCase = true)
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                BridgeAvatar(null, jid.substringBefore("@"), theme, avatarSize = 36.dp, fontSize = 15.sp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(if (isSelf) "Вы" else jid.substringBefore("@"), color = theme.text, fontSize = 15.sp)
                    Text(jid, color = theme.mutedText, fontSize = 12.sp, maxLines = 1)
                }
                if (jid.equals(conversation.groupOwner, ignoreCase = true)) {
                    Text("владелец", color = theme.accent, fontSize = 12.sp)
                } else if (canManageGroup && onRemoveMember != null && !isSelf) {
                    Text(
                        "✕", color = theme.danger, fontSize = 16.sp,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onRemoveMember(jid) }.padding(8.dp),
                    )
                }
            }
        }
    }
}

/** Leave the group; its owner may also delete it for everyone. */
@Composable
internal fun ContactInfoGroupActions(
    onLeaveGroup: (() -> Unit)?,
    canManageGroup: Boolean,
    onDeleteGroup: (() -> Unit)?,
) {
    val theme = LocalBridgeTheme.current
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        val rows = listOfNotNull(
            onLeaveGroup?.let { "Выйти из группы" to it },
            onDeleteGroup?.takeIf { canManageGroup }?.let { "Удалить группу для всех" to it },
        )
        rows.forEach { (label, action) ->
            Text(
                label, color = theme.danger, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * OMEMO keys: whether the contact's keys were compared, their devices' fingerprints, a scan of
 * the contact's pairing QR, and this device's own fingerprint with its pairing link to copy or
 * show as a QR code.
 */
@Composable
internal fun ContactInfoSecurity(
    theme: ColorThemeConfig,
    onScanQrClick: () -> Unit,
    isContactVerified: Boolean,
    contactDevices: List<OmemoDevice>,
    ownIdentity: OmemoOwnIdentity,
    clipboardManager: ClipboardManager,
    copiedOwnToast: Boolean,
    onCopiedOwnToastChange: (Boolean) -> Unit,
    showOwnQrCode: Boolean,
    onShowOwnQrCodeChange: (Boolean) -> Unit,
    ownPairingUri: String,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text("🔒 Шифрование", color = theme.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (isContactVerified) "✅ Ключи собеседника сверены" else "Ключи собеседника не сверены: отсканируйте его QR-код",
            color = if (isContactVerified) theme.successColor() else theme.mutedText,
            fontSize = 13.sp,
        )
        contactDevices.forEach { device ->
            val mark = if (device.status == OmemoTrustStatus.VERIFIED) "✅" else "🔑"
            Text(
                "$mark ${device.label}\n${fingerprintGroups(device.fingerprint)}",
                color = theme.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Button(onClick = onScanQrClick, colors = bridgeButtonColors(theme), modifier = Modifier.fillMaxWidth()) {
            OmemoSecurityScanLabel(theme)
        }
        Spacer(Modifier.height(14.dp))
        Text("Мой ключ · ${ownIdentity.label}", color = theme.mutedText, fontSize = 12.sp)
        Text(fingerprintGroups(ownIdentity.fingerprint), color = theme.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                clipboardManager.setText(AnnotatedString(ownPairingUri))
                onCopiedOwnToastChange(true)
            }) { OmemoSecurityCopyLabel(theme, copiedOwnToast) }
            Button(onClick = { onShowOwnQrCodeChange(!showOwnQrCode) }, colors = bridgeButtonColors(theme)) {
                OmemoSecurityQrToggleLabel(theme, showOwnQrCode)
            }
        }
        if (showOwnQrCode) {
            QrCodeView(ownPairingUri, Modifier.padding(top = 12.dp).size(220.dp).align(Alignment.CenterHorizontally))
        }
    }
}

@Composable
private fun NoteSection(theme: ColorThemeConfig, title: String, text: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Text(title, color = theme.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(text, color = theme.mutedText, fontSize = 13.sp)
    }
}

/** The chat's standing: messages go end-to-end encrypted or not at all. */
@Composable
internal fun ContactInfoEncryptionNote(theme: ColorThemeConfig) =
    NoteSection(theme, "🔐 Сквозное шифрование", "Сообщения защищены OMEMO: без шифрования Bridge их не отправляет.")

/** Where notifications for chats are set. */
@Composable
internal fun ContactInfoNotifications(theme: ColorThemeConfig) =
    NoteSection(theme, "🔔 Уведомления", "Звук, текст сообщения и имя отправителя в уведомлениях задаются в настройках уведомлений.")
