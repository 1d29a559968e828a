package im.bridge.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/*
 * Placeholder art: each icon is one plain shape on a 24×24 grid, drawn in the caller's tint.
 * filled = false draws the same shape as an outline; isNavigation has no art of its own yet.
 */

internal fun glyph(name: String, pathData: String, filled: Boolean = true): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
        addPathNodes(pathData),
        fill = if (filled) SolidColor(Color.Black) else null,
        stroke = if (filled) null else SolidColor(Color.Black),
        strokeLineWidth = if (filled) 0f else 2f,
    ).build()

@Composable
private fun GlyphIcon(pathData: String, tint: Color, modifier: Modifier, filled: Boolean) {
    val vector = remember(pathData, filled) { glyph("glyph", pathData, filled) }
    Icon(vector, contentDescription = null, modifier = modifier, tint = tint)
}

val RetroArrowBackIcon: ImageVector = glyph("RetroArrowBack", "M3 12l8-8v5h10v6H11v5z")

@Composable
fun WhatsAppCallsIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M5 2h5l2 6-3 2c1 2 3 4 5 5l2-3 6 2v5c0 1-1 3-3 3C10 22 2 14 2 5c0-2 1-3 3-3z", tint, modifier, filled)

@Composable
fun WhatsAppChatIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M3 4h18v13H9l-6 4z", tint, modifier, filled)

@Composable
fun WhatsAppCopyIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M9 9h12v12H9z M3 3h12v4H7v8H3z", tint, modifier, filled)

@Composable
fun WhatsAppDownloadIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M10 2h4v8h5l-7 8-7-8h5z M3 20h18v2H3z", tint, modifier, filled)

@Composable
fun WhatsAppEditIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M3 17l12-12 4 4-12 12H3z M17 3l2-2 4 4-2 2z", tint, modifier, filled)

@Composable
fun WhatsAppEndCallIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M1 13c6-6 16-6 22 0l-3 4-4-2v-3c-3-1-5-1-8 0v3l-4 2z", tint, modifier, filled)

@Composable
fun WhatsAppForwardIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M13 4l8 8-8 8v-5H3V9h10z", tint, modifier, filled)

@Composable
fun WhatsAppGalleryIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M1 20l7-11 5 7 3-4 7 8z", tint, modifier, filled)

@Composable
fun WhatsAppLinkIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M7 7h10a5 5 0 0 1 0 10H7a5 5 0 0 1 0-10z", tint, modifier, filled)

@Composable
fun WhatsAppMoreVertIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M10 2h4v4h-4z M10 10h4v4h-4z M10 18h4v4h-4z", tint, modifier, filled)

@Composable
fun WhatsAppPlusUserIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M10 3h4v7h7v4h-7v7h-4v-7H3v-4h7z", tint, modifier, filled)

@Composable
fun WhatsAppRefreshIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M12 2a10 10 0 1 0 10 10h-4a6 6 0 1 1-6-6v3l5-5-5-5z", tint, modifier, filled)

@Composable
fun WhatsAppReplyIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M10 4l-8 7 8 7v-4c5 0 9 1 12 6-1-7-5-12-12-12z", tint, modifier, filled)

@Composable
fun WhatsAppSearchIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M10 1a8 8 0 1 0 0 16a8 8 0 1 0 0-16z M14 17l3-3 6 6-3 3z", tint, modifier, filled)

@Composable
fun WhatsAppShieldIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M12 1l10 4v7c0 6-5 10-10 11C7 22 2 18 2 12V5z", tint, modifier, filled)

@Composable
fun WhatsAppTrashIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M5 7h14l-2 15H7z M3 3h18v3H3z", tint, modifier, filled)

@Composable
fun WhatsAppVideoCallIcon(tint: Color, modifier: Modifier = Modifier, filled: Boolean = true, isNavigation: Boolean = false) =
    GlyphIcon("M1 6h14v12H1z M16 10l7-5v14l-7-5z", tint, modifier, filled)
