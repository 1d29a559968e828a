/*
 * Renders a scrolling profile for a contact or group inside a themed Scaffold, stacking section
 * composables on surface-coloured cards separated by spacers. ContactInfoScreen reads the user's
 * own OMEMO identity and the contact's device list from the OmemoManager, and derives a pairing
 * URI and a verified flag from them. It passes these values and the caller's callbacks down to the
 * sections. It keeps only the QR-visibility and copy-hint flags itself, handing setters back so
 * the security section can change them. Which sections appear depends on isRealGroup,
 * conversation.isGroup, the contact JID and which optional callbacks are non-null.
 */
package im.bridge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.crypto.OmemoCrypto
import im.bridge.crypto.OmemoManager
import im.bridge.crypto.OmemoTrustStatus
import im.bridge.database.ChatConversation

/**
 * Profil-Bildschirm für einen Chat-Kontakt oder eine Gruppe.
 * Zeigt u. a. die eigene OMEMO-Identity als Pairing-URI für Out-of-Band-Verifizierung an
 * und bietet Anruf-Aktionen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactInfoScreen(
    conversation: ChatConversation,
    currentUserJid: String,
    omemoManager: OmemoManager,
    theme: ColorThemeConfig,
    onAudioCall: () -> Unit,
    onVideoCall: () -> Unit,
    onScanQrClick: () -> Unit,
    onAvatarClick: (() -> Unit)? = null,
    onAddMemberClick: (() -> Unit)? = null,
    isRealGroup: Boolean = false,
    canManageGroup: Boolean = false,
    onRemoveMember: ((String) -> Unit)? = null,
    onLeaveGroup: (() -> Unit)? = null,
    onDeleteGroup: (() -> Unit)? = null,
    statusText: String? = null,
    onBack: () -> Unit
) {
    // The clipboard is read once here and passed to both the header and the security section.
    val clipboardManager = LocalClipboardManager.current
    val scrollState = rememberScrollState()

    // Eigene OMEMO-Identity
    val ownIdentity = remember(currentUserJid) {
        // Keyed on currentUserJid, so the manager is asked again only when that JID changes, not
        // on every recomposition.
        omemoManager.getOrCreateOwnIdentity(currentUserJid)
    }

    // Geräte des Kontakts aus dem OmemoManager
    val contactDevices by remember(conversation.contactJid) {
        // collectAsState without an initial value requires a StateFlow, so the flow's current
        // value shows at once. Keying remember on contactJid keeps the same flow across
        // recompositions and swaps it when the conversation's contact changes. An empty device
        // list makes isContactVerified false.
        omemoManager.getDevicesFlow(conversation.contactJid)
    }.collectAsState()

    // Prüfe ob mindestens ein Kontakt-Gerät verifiziert ist
    val isContactVerified = contactDevices.any { it.status == OmemoTrustStatus.VERIFIED }

    // Anzeige-Status für eigenen QR-Code und Kopier-Hinweis
    var showOwnQrCode by remember { mutableStateOf(false) }
    // Both flags use plain remember rather than a saveable variant, so they reset to false
    // whenever this screen leaves composition.
    var copiedOwnToast by remember { mutableStateOf(false) }

    // Rebuilt only when ownIdentity changes, so jid, deviceId and fingerprint in the URI always
    // come from the same identity object passed to the security section.
    val ownPairingUri = remember(ownIdentity) {
        OmemoCrypto.buildPairingUri(ownIdentity.jid, ownIdentity.deviceId, ownIdentity.fingerprint)
    }

    // In the Column below, padding(innerPadding) is applied before verticalScroll, so the
    // scrolling viewport starts under the top bar instead of scrolling behind it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Contact Info",
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 18.sp,
                        color = theme.text
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = RetroArrowBackIcon,
                            contentDescription = "Back",
                            tint = theme.text
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = theme.surface
                )
            )
        },
        containerColor = theme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
        ) {
            // ═══ HEADER ═══
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = theme.surface
            ) {
                // The header receives both call callbacks and isRealGroup, so the audio and video
                // call actions are drawn there rather than in a section of their own.
                ContactInfoHeader(
                    conversation = conversation,
                    onAvatarClick = onAvatarClick,
                    theme = theme,
                    isRealGroup = isRealGroup,
                    clipboardManager = clipboardManager,
                    statusText = statusText,
                    onAudioCall = onAudioCall,
                    onVideoCall = onVideoCall
                )
            }

            // ═══ GROUP MEMBERS SECTION (nur bei Gruppen) ═══
            if (conversation.isGroup || conversation.contactJid.contains("@groups.")) {
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.surface
                ) {
                    // Member editing depends on canManageGroup and the optional onAddMemberClick
                    // and onRemoveMember callbacks, which stay null unless the caller passes them.
                    ContactInfoMembers(
                        conversation = conversation,
                        theme = theme,
                        onAddMemberClick = onAddMemberClick,
                        currentUserJid = currentUserJid,
                        canManageGroup = canManageGroup,
                        onRemoveMember = onRemoveMember
                    )
                }
            }

            // ═══ GROUP ACTIONS (Verlassen / Löschen) ═══
            if (isRealGroup && (onLeaveGroup != null || onDeleteGroup != null)) {
                // Shown only for real groups where leave or delete is supplied; with both
                // callbacks null, the card and its spacer are skipped entirely.
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.surface
                ) {
                    ContactInfoGroupActions(
                        onLeaveGroup = onLeaveGroup,
                        canManageGroup = canManageGroup,
                        onDeleteGroup = onDeleteGroup
                    )
                }
            }

            // ═══ MY SECURITY (nicht bei Gruppen) ═══
            if (!isRealGroup) {
                // Hidden for real groups. Otherwise the security card gets the hoisted flags plus
                // lambdas that write back into this screen's state, so toggling the QR code or the
                // copy hint recomposes from here.
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = theme.surface
                ) {
                    ContactInfoSecurity(
                        theme = theme,
                        onScanQrClick = onScanQrClick,
                        isContactVerified = isContactVerified,
                        contactDevices = contactDevices,
                        ownIdentity = ownIdentity,
                        clipboardManager = clipboardManager,
                        copiedOwnToast = copiedOwnToast,
                        onCopiedOwnToastChange = { copiedOwnToast = it },
                        showOwnQrCode = showOwnQrCode,
                        onShowOwnQrCodeChange = { showOwnQrCode = it },
                        ownPairingUri = ownPairingUri
                    )
                }
            }

            // The encryption and notifications sections always show, for contacts and groups alike.
            Spacer(Modifier.height(12.dp))

            // No condition wraps this card or the notifications card, so both appear for every
            // conversation type.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = theme.surface
            ) {
                ContactInfoEncryptionNote(theme = theme)
            }

            // ═══ NOTIFICATIONS ═══
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = theme.surface
            ) {
                ContactInfoNotifications(theme)
            }

            // The larger bottom gap keeps the last card from sitting flush against the end of the
            // scrolled content.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ═══════════════════════════════════════════════════════
// HILFS-COMPOSABLES FÜR QUICK-ACTION-BUTTONS
// ═══════════════════════════════════════════════════════

@Composable
internal fun QuickActionItem(
    icon: @Composable () -> Unit,
    label: String,
    config: ColorThemeConfig,
    onClick: () -> Unit
) {
    // Modifier order matters here. clip comes before clickable, so the press ripple is cut to the
    // 12 dp rounded corners. padding comes after clickable, so the padded margin is part of the
    // tap target.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // A fixed 44 dp circle filled with the accent at 12 percent alpha. The icon slot is
        // centred, so the icon's own size decides how much of the circle it covers.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(config.accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The label uses the opaque accent, the same hue as the faint circle behind the icon.
        Text(text = label, color = config.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
