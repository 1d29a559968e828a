/*
 * Supplies small shared pieces of the main screen: the icon set, a lookup from key to text, round
 * icon buttons, the scrolling filter chip row, a presence helper, the share-picker row and the
 * new-chat dialog. The icon set mixes Material icons with single-path vectors built by glyph from
 * the path strings given here. The share-picker row reuses the conversation list's row renderer on
 * a list of one item. The new-chat dialog keeps its input in local remembered state, completes and
 * checks the JID, and reports a valid one through its callback, leaving the closing of the dialog
 * to the caller.
 */
package im.bridge.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.database.ChatConversation
import im.bridge.database.ChatRepository
import im.bridge.network.proxy.ServerConnectionConfig
import im.bridge.network.xmpp.XmppClient
import im.bridge.platform.PlatformMediaPicker
import im.bridge.platform.SharedContent
import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.glyph
import im.bridge.ui.danger
import im.bridge.ui.mutedText

import kotlinx.coroutines.CoroutineScope

/**
 * Icons of the main screen: material-icons-core where it has the icon, else a one-shape placeholder.
 */
object PlatformIcons {
    val ArrowBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val Warning: ImageVector = Icons.Filled.Warning
    val Person: ImageVector = Icons.Filled.Person
    val Groups: ImageVector = glyph("Groups", "M8 3a4 4 0 1 0 0 8a4 4 0 1 0 0-8z M16 3a4 4 0 1 0 0 8a4 4 0 1 0 0-8z M1 21c0-6 4-8 7-8h8c3 0 7 2 7 8z")
    val QrCode: ImageVector = glyph("QrCode", "M3 3h8v8H3z M13 3h8v8h-8z M3 13h8v8H3z M13 13h8v8h-8z")
    val Call: ImageVector = Icons.Filled.Call
    val Info: ImageVector = Icons.Filled.Info
    val Chat: ImageVector = glyph("Chat", "M3 4h18v13H9l-6 4z")
    val ContactPhone: ImageVector = glyph("ContactPhone", "M2 4h20v16H2z")
    val Add: ImageVector = Icons.Filled.Add
    val Archive: ImageVector = glyph("Archive", "M2 3h20v5H2z M4 9h16v12H4z")
    val Copy: ImageVector = glyph("Copy", "M9 9h12v12H9z M3 3h12v4H7v8H3z")
    val Upload: ImageVector = glyph("Upload", "M10 22h4v-8h5l-7-8-7 8h5z M3 2h18v2H3z")
    val Search: ImageVector = Icons.Filled.Search
    val CallEnd: ImageVector = glyph("CallEnd", "M1 13c6-6 16-6 22 0l-3 4-4-2v-3c-3-1-5-1-8 0v3l-4 2z")
    val FileDownload: ImageVector = glyph("FileDownload", "M10 2h4v8h5l-7 8-7-8h5z M3 20h18v2H3z")
}

/** Texts looked up by key; an unknown key shows as itself. */
object Strings {
    private val texts = mapOf("copy_log" to "Копировать")

    /**
     * For example, get("copy_log") returns "Копировать" and get("upload") returns "upload".
     */
    fun get(key: String): String = texts[key] ?: key
}

/**
 * Draws a round clickable icon. The icon takes half the button size, so 40.dp gives a 20.dp icon.
 * The clip comes before background and clickable, so both the fill and the touch feedback stay
 * inside the circle.
 */
@Composable
internal fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String?,
    containerColor: Color,
    contentColor: Color,
    size: Dp,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(size).clip(CircleShape).background(containerColor).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, tint = contentColor, modifier = Modifier.size(size / 2))
    }
}

/** One chip per filter; the chip at [selectedIndex] is shown selected. */
@Composable
internal fun AssistChipsRow(
    filters: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    themeConfig: ColorThemeConfig,
    contentPadding: PaddingValues,
) {
    // horizontalScroll lets chips that do not fit the visible width be scrolled into view.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Selection goes by index, so an index out of range, such as -1, shows no chip as
        // selected. onSelect receives the tapped index, and the caller must pass it back as
        // selectedIndex for the chip to show as selected.
        filters.forEachIndexed { index, label ->
            FilterChip(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                label = { Text(label, fontSize = 13.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = themeConfig.mutedText,
                    selectedContainerColor = themeConfig.accent.copy(alpha = 0.2f),
                    selectedLabelColor = themeConfig.accent,
                ),
            )
        }
    }
}

/**
 * Label of the dialogs' cancel button, drawn in the text colour at 70 percent alpha.
 */
@Composable
internal fun BridgeAppClearButtonContent(themeConfig: ColorThemeConfig) {
    Text("Отмена", color = themeConfig.text.copy(alpha = 0.7f))
}

/** Sets the status text of our presence, keeping the nickname. */
internal suspend fun publishStatus(xmppClient: XmppClient, status: String, nick: String) {
    xmppClient.sendPresence("chat", status, nick)
}

/** One chat of the share picker: the BridgeAppConversationItem row of that chat. */
@Composable
internal fun LazyItemScope.SharedContentTargetItem(
    conversation: ChatConversation,
    coroutineScope: CoroutineScope,
    incomingSharedContent: SharedContent,
    chatRepository: ChatRepository,
    mediaPicker: PlatformMediaPicker,
    onClearSharedContent: () -> Unit,
    connectionConfig: MutableState<ServerConnectionConfig>,
    activeConversation: MutableState<ChatConversation?>,
    themeConfig: ColorThemeConfig,
) {
    // The conversation is wrapped in a one-item list so the shared row renderer can be reused.
    // Invoking it with index 0 inside this LazyItemScope draws this chat's row.
    val row = BridgeAppConversationItem(
        listOf(conversation), coroutineScope, incomingSharedContent, chatRepository, mediaPicker,
        onClearSharedContent, connectionConfig, activeConversation, themeConfig,
    )
    with(row) { invoke(0) }
}

/** A bare JID: one "@" with a non-empty local part and domain, no spaces or resource. */
private val BARE_JID = Regex("[^@/\\s]+@[^@/\\s]+")

/**
 * New chat by JID: a login without "@" gets [accountDomain]; an empty or malformed JID is refused
 * with a message. A blank name becomes the JID's local part.
 */
@Composable
internal fun NewChatDialog(
    themeConfig: ColorThemeConfig,
    accountDomain: String,
    onDismiss: () -> Unit,
    onChatCreated: (name: String, jid: String) -> Unit,
) {
    // The dialog's inputs live in remembered local state and are lost when the dialog leaves
    // composition.
    var name by remember { mutableStateOf("") }
    var jid by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val submit = {
        val raw = jid.trim()
        val full = if (raw.isNotEmpty() && !raw.contains("@")) "$raw@$accountDomain" else raw
        when {
            // The empty check runs before the pattern, so empty input gets its own message.
            raw.isEmpty() -> error = "Введите JID"
            !BARE_JID.matches(full) -> error = "Неверный JID: $raw"
            else -> onChatCreated(name.trim().ifBlank { full.substringBefore("@") }, full)
        }
    }
    // The dialog does not close itself on success, so onChatCreated must hide it.
    AlertDialog(
        containerColor = themeConfig.surface,
        onDismissRequest = onDismiss,
        title = { Text("Новый чат", fontWeight = FontWeight.Bold, color = themeConfig.text) },
        text = {
            Column {
                // Typing in the JID field clears the error. Typing in the name field leaves it.
                BridgeTextField(jid, { jid = it; error = null }, "JID: логин или логин@сервер", themeConfig.text, themeConfig.mutedText, themeConfig.accent, onSubmit = submit)
                BridgeTextField(name, { name = it }, "Имя (необязательно)", themeConfig.text, themeConfig.mutedText, themeConfig.accent, onSubmit = submit)
                error?.let { Text(it, color = themeConfig.danger, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
            }
        },
        confirmButton = { TextButton(onClick = submit) { Text("Начать чат", color = themeConfig.accent, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onDismiss) { BridgeAppClearButtonContent(themeConfig) } },
    )
}
