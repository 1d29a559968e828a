/*
 * Builds and parses contact links for XMPP addresses, and shows a contact's link as a QR code
 * inside a dialog. createContactShareLink turns a JID into an xmpp: link. ContactQrDialog passes
 * that link to QrCodeView, which encodes it with QrCode at high error correction and paints the
 * modules on a Canvas. parseDeepLinkContact works in the other direction: it accepts xmpp:,
 * bridge: or http(s) /u/ links, or a bare JID, and returns a display name with a JID. The dialog
 * keeps one piece of state, a copied flag, which the JID block and the share button both set and
 * read.
 */
package im.bridge.qr

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.bridge.ui.ColorThemeConfig
import im.bridge.ui.bridgeButtonColors
import im.bridge.ui.onButton

/**
 * Строит ссылку xmpp: для JID; без домена подставляется serverDomain.
 */
fun createContactShareLink(jid: String, serverDomain: String = "chat.example"): String {
    // Trimming happens before the "@" test, so surrounding spaces never reach the link. For
    // example, "  alice " with domain "srv" gives "xmpp:alice@srv", while a JID that already
    // contains "@" is kept as it is.
    val clean = jid.trim()
    return "xmpp:" + (if (!clean.contains("@")) "$clean@$serverDomain" else clean)
}

/**
 * Разбирает ссылку (xmpp:, bridge:, http(s)://…/u/…) или голый JID.
 * Возвращает пару (имя, JID) или null, если строка не распознана.
 */
fun parseDeepLinkContact(rawUri: String, defaultHost: String = "chat.example"): Pair<String, String>? {
    val uri = rawUri.trim()
    // Blank or whitespace-only input returns null before any scheme is checked.
    if (uri.isEmpty()) return null

    if (uri.startsWith("xmpp:", ignoreCase = true)) {
        var jid = uri.removePrefix("xmpp:").removePrefix("//").substringBefore("?").trim()
        if (jid.isNotEmpty()) {
            if (!jid.contains("@")) {
                jid = "$jid@$defaultHost"
            }
            // The display name is the local part with only its first character upper-cased, so
            // "bob@srv" gives "Bob" and the rest keeps its case.
            val name = jid.substringBefore("@").replaceFirstChar { it.uppercase() }
            return Pair(name, jid)
        }
    }

    if (uri.startsWith("bridge:", ignoreCase = true)) {
        // Handled the same way as the xmpp: branch, with the bridge: scheme instead.
        var jid = uri.removePrefix("bridge:").removePrefix("//").substringBefore("?").trim()
        if (jid.isNotEmpty()) {
            if (!jid.contains("@")) {
                jid = "$jid@$defaultHost"
            }
            val name = jid.substringBefore("@").replaceFirstChar { it.uppercase() }
            return Pair(name, jid)
        }
    }

    if ((uri.startsWith("http://", ignoreCase = true) || uri.startsWith("https://", ignoreCase = true)) &&
        uri.contains("/u/")
    ) {
        val afterScheme = uri.substringAfter("://")
        val host = afterScheme.substringBefore("/")
        val user = afterScheme.substringAfter("/u/").substringBefore("/").substringBefore("?").trim()
        if (user.isNotEmpty()) {
            // Без домена в пути JID достраивается хостом ссылки
            val jid = if (user.contains("@")) user else "$user@$host"
            // The name is taken from the user segment rather than the completed JID; both give the
            // same local part.
            val name = user.substringBefore("@").replaceFirstChar { it.uppercase() }
            return Pair(name, jid)
        }
    }

    // As a last resort, a bare JID is accepted only if it has "@", no space and no "://", and it
    // is returned unchanged after trimming. Anything else, including an http link without /u/,
    // ends at null.
    if (uri.contains("@") && !uri.contains(" ") && !uri.contains("://")) {
        val name = uri.substringBefore("@").replaceFirstChar { it.uppercase() }
        return Pair(name, uri)
    }

    return null
}

/**
 * Рисует QR-код для переданной строки.
 */
@Composable
fun QrCodeView(
    content: String,
    modifier: Modifier = Modifier,
    darkColor: Color = Color.Black,
    lightColor: Color = Color.White
) {
    // remember is keyed on content, so encoding is redone only when the string changes and
    // recompositions of the dialog reuse the same symbol. Any exception thrown while encoding
    // becomes null.
    val qrCode = remember(content) {
        try {
            QrCode.encodeText(content, QrCode.Ecc.HIGH)
        } catch (e: Exception) {
            null
        }
    }

    // If encoding failed, a square placeholder with an error label is drawn in the light colour
    // and the function returns before reaching the Canvas.
    if (qrCode == null) {
        Box(
            modifier = modifier
                .aspectRatio(1f)
                .background(lightColor, shape = RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Ошибка создания QR",
                color = Color.Red,
                fontSize = 12.sp
            )
        }
        return
    }

    val size = qrCode.size
    // A quiet zone of two light modules is added on each side, so a symbol of size 25 is laid out
    // across 29 module widths.
    val paddingModules = 2
    val totalModules = size + paddingModules * 2

    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            val canvasWidth = this.size.width
            val canvasHeight = this.size.height
            val minDimension = if (canvasWidth < canvasHeight) canvasWidth else canvasHeight
            // Cells are sized from the shorter side so the whole symbol fits. On a 290 px square
            // canvas with 29 modules, each cell is 10 px and the first dark cells start 20 px in.
            val cellSize = minDimension / totalModules

            // Paints the light background, quiet zone included, as a square anchored at the
            // top-left corner and sized to the shorter side.
            drawRect(
                color = lightColor,
                topLeft = Offset.Zero,
                size = Size(minDimension, minDimension)
            )

            // Only dark modules are drawn here; the light ones are simply the background painted
            // above.
            for (y in 0 until size) {
                for (x in 0 until size) {
                    if (qrCode.getModule(x, y)) {
                        val left = (x + paddingModules) * cellSize
                        val top = (y + paddingModules) * cellSize

                        // Each cell is widened by half a pixel so that fractional cell sizes do
                        // not leave thin seams between neighbouring dark cells.
                        drawRect(
                            color = darkColor,
                            topLeft = Offset(left, top),
                            size = Size(cellSize + 0.5f, cellSize + 0.5f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Диалог с QR-кодом контакта
 */
@Composable
fun ContactQrDialog(
    theme: ColorThemeConfig,
    jid: String,
    displayName: String,
    accountDomain: String,
    onDismiss: () -> Unit,
    onShareExternally: ((String) -> Unit)? = null
) {
    val clipboard = LocalClipboardManager.current
    // The copied flag survives recomposition and is never reset while the dialog stays in
    // composition. After the first copy, both the JID block and the button keep showing their
    // confirmation text.
    var copied by remember { mutableStateOf(false) }

    val cleanJid = jid.trim()
    // A blank display name falls back to the JID's local part, so "alice@srv" shows as "alice".
    val name = displayName.ifBlank { cleanJid.substringBefore("@") }
    // The same link is encoded in the QR code and also included in the message passed to
    // onShareExternally.
    val shareLink = createContactShareLink(cleanJid, accountDomain)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "QR-код контакта",
                    color = theme.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Arrangement.SpaceBetween pushes this label to the far end of the title row.
                Text(
                    text = "Bridge",
                    color = theme.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Аватар и имя контакта
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(theme.accent),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar letter is the first character of name, upper-cased; "B" is used
                    // only when name is empty.
                    val initial = name.firstOrNull()?.toString()?.uppercase() ?: "B"
                    Text(
                        text = initial,
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(8.dp))
                Text(
                    text = name,
                    color = theme.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = cleanJid,
                    color = theme.text.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                Spacer(Modifier.height(16.dp))

                // Сама карточка с QR
                Surface(
                    modifier = Modifier
                        .size(240.dp)
                        .padding(12.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                    shadowElevation = 4.dp
                ) {
                    // The dark colour is mixed 45% of the way from the accent toward black, which
                    // keeps the modules darker than the accent itself against the white card.
                    QrCodeView(
                        // The QR payload is the share link, so a JID without "@", such as "alice", is completed with
                        // accountDomain and the scanner adds the address on this account's server.
                        content = shareLink,
                        darkColor = lerp(theme.accent, Color.Black, 0.45f),
                        lightColor = Color.White
                    )
                }

                Spacer(Modifier.height(14.dp))

                // Строка инструкции
                Text(
                    text = "Отсканируйте камерой другого телефона, чтобы мгновенно начать диалог в Bridge.",
                    color = theme.text.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )

                Spacer(Modifier.height(10.dp))

                // Блок с JID
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Copies the plain JID, not the share link. Because clickable comes
                            // before padding in the chain, taps on the padded area also count.
                            clipboard.setText(AnnotatedString(cleanJid))
                            copied = true
                        }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    shape = RoundedCornerShape(8.dp),
                    color = theme.text.copy(alpha = 0.05f)
                ) {
                    // Once copied, the block shows a confirmation in accent colour in place of the
                    // JID.
                    Text(
                        text = if (copied) "✓ JID скопирован!" else cleanJid,
                        color = if (copied) theme.accent else theme.text.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        fontWeight = if (copied) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val textToShare = "Свяжитесь со мной в Bridge: $name\nJID: $cleanJid\nСсылка: $shareLink"
                    clipboard.setText(AnnotatedString(cleanJid))
                    copied = true
                    onShareExternally?.invoke(textToShare)
                },
                colors = bridgeButtonColors(theme)
            ) {
                // The button copies only the JID to the clipboard. It hands the composed message
                // (name, JID and link) to onShareExternally only when that callback is given;
                // without a callback it still copies and switches this label.
                Text(
                    text = if (copied) "Скопировано!" else "Поделиться",
                    color = theme.onButton(),
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Closing only calls onDismiss; whether the dialog stays shown is decided by the
                // caller.
                Text(
                    text = "Закрыть",
                    color = theme.text.copy(alpha = 0.6f)
                )
            }
        },
        containerColor = theme.surface
    )
}
