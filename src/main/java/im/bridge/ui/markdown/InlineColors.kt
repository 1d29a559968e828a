package im.bridge.ui.markdown

import androidx.compose.ui.graphics.Color

/**
 * Theme colors and click callbacks for inline spans.
 */
internal class InlineColors(
    val code: Color,
    val codeBg: Color,
    val link: Color,
    val tagColor: Color,
    val tagBg: Color,
    val mentionColor: Color,
    val mentionBg: Color,
    val onCopy: (String) -> Unit,
    val onHashtagClick: ((String) -> Unit)?,
    val onMentionClick: ((String) -> Unit)?,
)
