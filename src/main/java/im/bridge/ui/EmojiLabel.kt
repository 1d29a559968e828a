package im.bridge.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the drawn content with [tint], keeping only its shape (SrcIn over an
 * offscreen layer).
 */
fun Modifier.tintedEmoji(tint: Color): Modifier = this
    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
    .drawWithContent { drawContent(); drawRect(tint, blendMode = BlendMode.SrcIn) }

/**
 * Renders text whose leading emoji (the part before the first space) is
 * tinted with [emojiTint]; text without such a prefix is shown unchanged.
 */
@Composable
fun EmojiLabel(
    text: String,
    textColor: Color,
    emojiTint: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight? = null,
) {
    val spaceIdx = text.indexOf(' ')
    // spaceIdx > 0 rejects both a leading space (0) and no space (-1), leaving emoji empty.
    val emoji = if (spaceIdx > 0) text.substring(0, spaceIdx) else ""
    // Only the first char is tested: a surrogate or a char at or above 0x2190 counts, so "Hi
    // there" renders plain.
    val hasEmoji = emoji.isNotEmpty() && (emoji[0].isSurrogate() || emoji[0].code >= 0x2190)

    if (!hasEmoji) {
        Text(text, color = textColor, fontSize = fontSize, fontWeight = fontWeight, modifier = modifier)
        return
    }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // No color is passed because SrcIn replaces every pixel color and keeps only alpha.
        Text(emoji, fontSize = fontSize, modifier = Modifier.tintedEmoji(emojiTint))
        Spacer(Modifier.width(8.dp))
        // Only one space is dropped: "🔔 Alerts" splits into "🔔" and "Alerts".
        Text(
            text.substring(spaceIdx + 1),
            color = textColor, fontSize = fontSize, fontWeight = fontWeight,
        )
    }
}
