/*
 * Renders a markdown-like message string as Compose UI. MarkdownView turns the text into blocks
 * with parseMarkdown and draws each block with its own composable. Paragraph, heading, quote,
 * bullet and table text goes through inline, which scans inline markup into an AnnotatedString
 * with style spans and link annotations. Colour sets for code and inline spans are chosen from the
 * current theme mode. A shared copied flag in MarkdownView shows a short confirmation label after
 * inline code is tapped or a code block body is clicked.
 */
package im.bridge.ui.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.ui.LocalBridgeTheme
import im.bridge.ui.isBeigeMode
import im.bridge.ui.isMatrixMode
import im.bridge.ui.MatrixDim
import im.bridge.ui.MatrixGreen
import kotlinx.coroutines.delay

/**
 * Single left-to-right scan. Plain characters collect in buf and are flushed just before any
 * styled span opens, so text order is kept. Bold, strikethrough and italic call this function
 * again on their inner substring, so markers can nest. A marker with no valid closing partner is
 * written out literally. Example: "a **b** c" flushes "a ", pushes bold, recurses on "b", pops,
 * then writes " c".
 */
private fun appendInline(b: AnnotatedString.Builder, s: String, c: InlineColors) {
    var i = 0
    val buf = StringBuilder()
    // Every branch that opens a span calls this first; otherwise pending literal text would end up
    // inside the new span or after it.
    fun flush() { if (buf.isNotEmpty()) { b.append(buf.toString()); buf.clear() } }

    while (i < s.length) {
        val ch = s[i]
        // An escape only applies to the listed punctuation: "\*" yields a literal "*" and skips
        // both characters. Any other backslash falls through and is kept as text.
        if (ch == '\\' && i + 1 < s.length && s[i+1] in "\\`*_{}[]()#+-.!|~>") {
            buf.append(s[i+1]); i += 2; continue
        }
        when {
            ch == '`' -> {
                // The closing backtick must leave at least one character between the pair. For
                // "``", end == i + 1, so the backtick is written literally. Code content is not
                // parsed for further markup.
                val end = s.indexOf('`', i + 1)
                if (end > i + 1) {
                    flush()
                    val code = s.substring(i + 1, end)
                    val st = SpanStyle(
                        color = c.code, fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace, background = c.codeBg,
                    )
                    // The span is a clickable link that copies the code text. The try/finally pops
                    // the pushed index even if append throws, which keeps the builder's style
                    // stack balanced. The same pattern recurs below.
                    val idx = b.pushLink(LinkAnnotation.Clickable("copy", TextLinkStyles(st)) { c.onCopy(code) })
                    try { b.append(code) } finally { b.pop(idx) }
                    i = end + 1
                } else { buf.append(ch); i++ }
            }
            s.startsWith("**", i) || s.startsWith("__", i) -> {
                // The closing delimiter must equal the opening one, so "**a__" does not close.
                // Example "**a**": i=0, end=3 > 2, bold wraps "a", i becomes 5. For "****", end
                // equals i + 2, so both stars are written literally.
                val n = s.substring(i, i + 2)
                val end = s.indexOf(n, i + 2)
                if (end > i + 2) {
                    flush()
                    val idx = b.pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    try { appendInline(b, s.substring(i + 2, end), c) } finally { b.pop(idx) }
                    i = end + 2
                } else { buf.append(n); i += 2 }
            }
            s.startsWith("~~", i) -> {
                // Same rule as bold: "~~~~" has empty content and stays literal.
                val end = s.indexOf("~~", i + 2)
                if (end > i + 2) {
                    flush()
                    val idx = b.pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    try { appendInline(b, s.substring(i + 2, end), c) } finally { b.pop(idx) }
                    i = end + 2
                } else { buf.append("~~"); i += 2 }
            }
            (ch == '*' || ch == '_') && i + 1 < s.length && !s[i+1].isWhitespace() && s[i+1] != ch -> {
                // Reached only when the next character is neither whitespace nor the same marker.
                // At the start of the string, prevCh defaults to a space, so a leading "_" may
                // still open italic.
                val prevCh = if (i > 0) s[i - 1] else ' '
                // Для _текст_: не открываем курсив если перед ним буква/цифра (snake_case)
                val end = if (ch == '_' && prevCh.isLetterOrDigit()) -1
                          else s.indexOf(ch, i + 1)
                // Для _: закрывающий _ не должен быть перед буквой/цифрой (snake_case)
                val validEnd = end > i + 1 && !(ch == '_' && end + 1 < s.length && s[end+1].isLetterOrDigit())
                // Example "*a*": end=2 > 1 and s[1] is not whitespace, so "a" is italicised and i
                // becomes 3. For "snake_case", the "_" follows 'e', so end is -1 and the
                // underscore stays literal. A closing marker right after whitespace is also
                // rejected.
                if (validEnd && end > i + 1 && !s[end-1].isWhitespace()) {
                    flush()
                    val idx = b.pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    try { appendInline(b, s.substring(i + 1, end), c) } finally { b.pop(idx) }
                    i = end + 1
                } else { buf.append(ch); i++ }
            }
            ch == '[' -> {
                val closeBr = s.indexOf(']', i + 1)
                val urlEnd = if (closeBr > 0 && closeBr + 1 < s.length && s[closeBr+1] == '(')
                    s.indexOf(')', closeBr + 2) else -1
                if (urlEnd > 0) {
                    flush()
                    val label = s.substring(i + 1, closeBr)
                    val url = s.substring(closeBr + 2, urlEnd).trim()
                    val st = SpanStyle(color = c.link, textDecoration = TextDecoration.Underline)
                    val idx = b.pushLink(LinkAnnotation.Url(url, TextLinkStyles(st)))
                    try { b.append(label.ifBlank { url }) } finally { b.pop(idx) }
                    i = urlEnd + 1
                } else { buf.append(ch); i++ }
            }
            s.startsWith("http://", i) || s.startsWith("https://", i) -> {
                var end = i
                while (end < s.length && !s[end].isWhitespace() && s[end] !in "<>\"") end++
                while (end > i && s[end-1] in ".,;:!?)]}") end--
                flush()
                val url = s.substring(i, end)
                val st = SpanStyle(color = c.link, textDecoration = TextDecoration.Underline)
                val idx = b.pushLink(LinkAnnotation.Url(url, TextLinkStyles(st)))
                try { b.append(url) } finally { b.pop(idx) }
                i = end
            }
            // Hashtags start only at the string start, after whitespace or after an opening
            // bracket, so "a#b" stays literal. The tag continues through letters, digits and
            // underscores, and a lone "#" is written literally.
            ch == '#' && (i == 0 || s[i-1].isWhitespace() || s[i-1] in "([{") -> {
                // #хэштег
                var end = i + 1
                while (end < s.length && (s[end].isLetterOrDigit() || s[end] == '_')) end++
                if (end > i + 1) {
                    flush()
                    val tag = s.substring(i, end)  // включая #
                    val st = SpanStyle(color = c.tagColor, fontWeight = FontWeight.SemiBold,
                        background = c.tagBg)
                    val idx = b.pushLink(LinkAnnotation.Clickable("tag", TextLinkStyles(st)) {
                        // With no hashtag callback, tapping copies the tag text, "#" included.
                        c.onHashtagClick?.invoke(tag) ?: c.onCopy(tag)
                    })
                    try { b.append(tag) } finally { b.pop(idx) }
                    i = end
                } else { buf.append(ch); i++ }
            }
            ch == '@' && !(i == 0 || s[i-1].isWhitespace() || s[i-1] in "([{") -> {
                // @ внутри слова (например, в e-mail) — не форматируем
                buf.append(ch); i++
            }
            ch == '@' -> {
                // @упоминание
                var end = i + 1
                // Mentions may contain letters, digits, "_", "." and "-". Trailing dots and
                // hyphens are then dropped, so "@bob." links "@bob". A bare "@" stays literal.
                while (end < s.length && (s[end].isLetterOrDigit() || s[end] in "_.-")) end++
                // не включаем завершающие . или -
                while (end > i + 1 && s[end-1] in ".-") end--
                if (end > i + 1) {
                    flush()
                    val mention = s.substring(i, end)  // включая @
                    val st = SpanStyle(color = c.mentionColor, fontWeight = FontWeight.SemiBold,
                        background = c.mentionBg)
                    val idx = b.pushLink(LinkAnnotation.Clickable("mention", TextLinkStyles(st)) {
                        c.onMentionClick?.invoke(mention) ?: c.onCopy(mention)
                    })
                    try { b.append(mention) } finally { b.pop(idx) }
                    i = end
                } else { buf.append(ch); i++ }
            }
            else -> { buf.append(ch); i++ }
        }
    }
    // Writes any literal text still left after the last span.
    flush()
}

/**
 * Wraps appendInline in a fresh builder. Call sites below invoke it directly during composition,
 * so the string is rescanned on every recomposition of its block.
 */
private fun inline(s: String, c: InlineColors): AnnotatedString = buildAnnotatedString {
    appendInline(this, s, c)
}

/**
 * The copy handler set up here is shared by every inline code span. Code block bodies also set the
 * same copied flag through their onClick.
 */
@Composable
fun MarkdownView(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 15.sp,
    onHashtagClick: ((String) -> Unit)? = null,
    onMentionClick: ((String) -> Unit)? = null,
) {
    val theme = LocalBridgeTheme.current
    // Parsing is keyed on text alone, so recompositions caused only by colour or callback changes
    // reuse the parsed blocks.
    val blocks = remember(text) { parseMarkdown(text) }
    val matrixMode = theme.isMatrixMode()
    val beigeMode = theme.isBeigeMode()

    // Код: Matrix — зелёный, Beige — тёплая палитра, иначе — цветная подсветка
    val codeColors = remember(theme.isDark, matrixMode, beigeMode) {
        // Beige is tested before Matrix, so if both report true, the beige palette wins.
        when {
            beigeMode -> CodeColors(                                           // Beige
                background = Color(0xFFF5F4EE),
                header     = Color(0xFFE8E6DC),
                text       = Color(0xFF141413),
                keyword    = Color(0xFFC96442),
                string     = Color(0xFF55703A),
                number     = Color(0xFF8A6418),
                comment    = Color(0xFF8E7C66),
            )
            matrixMode -> CodeColors(                                          // Matrix
                background = Color(0xFF010A04),
                header     = Color(0xFF03140A),
                text       = MatrixGreen,
                keyword    = Color(0xFFB7F7C8),
                string     = Color(0xFF7FD6A0),
                number     = Color(0xFFE6D88A),
                comment    = MatrixDim,
            )
            // The dark palette applies only when neither special mode is active.
            theme.isDark -> CodeColors(
                background = Color(0xFF0D1117),
                header     = Color(0xFF161B22),
                text       = Color(0xFFE6EDF3),
                keyword    = Color(0xFFFF7B72),
                string     = Color(0xFFA5D6FF),
                number     = Color(0xFF79C0FF),
                comment    = Color(0xFF8B949E),
            )
            else -> CodeColors(
                background = Color(0xFFF6F8FA),
                header     = Color(0xFFEAEEF2),
                text       = Color(0xFF1F2328),
                keyword    = Color(0xFFCF222E),
                string     = Color(0xFF0A3069),
                number     = Color(0xFF0550AE),
                comment    = Color(0xFF6E7781),
            )
        }
    }
    val clip = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // The effect is keyed on copied, so it restarts only when the value flips. Setting true while
    // it is already true does not extend the 1400 ms window; after the delay the flag goes back to
    // false and the label disappears.
    LaunchedEffect(copied) { if (copied) { delay(1400); copied = false } }
    val doCopy: (String) -> Unit = remember(clip) {{ s ->
        clip.setText(AnnotatedString(s)); copied = true
    }}
    // inlineColors is not keyed on clip. Reading the handler through rememberUpdatedState lets
    // onCopy always reach the newest doCopy without rebuilding the colours.
    val copyLatest by rememberUpdatedState(doCopy)
    // The callbacks are remember keys, so callers that pass a new lambda on each recomposition
    // cause this object to be rebuilt each time.
    val inlineColors = remember(theme.isDark, matrixMode, beigeMode, theme.accent, color, onHashtagClick, onMentionClick) {
        // Unlike the code palette, Matrix is checked before Beige here, so with both active, tags,
        // inline code and mentions use MatrixGreen.
        val tagColor = when { matrixMode -> MatrixGreen; beigeMode -> Color(0xFFB04A2A); else -> theme.accent }
        InlineColors(
            code = when { matrixMode -> MatrixGreen; beigeMode -> Color(0xFFB04A2A); theme.isDark -> Color(0xFFFFB86C); else -> Color(0xFFB4412C) },
            codeBg = when { beigeMode -> Color(0xFFC96442).copy(alpha = 0.1f); theme.isDark -> Color.White.copy(alpha = 0.10f); else -> Color.Black.copy(alpha = 0.07f) },
            link = when { beigeMode -> Color(0xFFB04A2A); theme.isDark -> Color(0xFF7DB8FF); else -> Color(0xFF1A66CC) },
            tagColor = tagColor,
            tagBg = tagColor.copy(alpha = 0.12f),
            mentionColor = when { matrixMode -> MatrixGreen; beigeMode -> Color(0xFF8A6418); theme.isDark -> Color(0xFF85E89D); else -> Color(0xFF0969DA) },
            mentionBg = when { matrixMode -> MatrixGreen; beigeMode -> Color(0xFF8A6418); else -> if (theme.isDark) Color(0xFF85E89D) else Color(0xFF0969DA) }.copy(alpha = 0.12f),
            onHashtagClick = onHashtagClick,
            onMentionClick = onMentionClick,
            onCopy = { copyLatest(it) },
        )
    }

    // Blocks are laid out vertically with 6 dp between them, and the copied label goes last.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.Paragraph -> Text(
                    inline(block.text, inlineColors), color = color,
                    fontSize = fontSize, lineHeight = fontSize * 1.4f,
                )
                is MdBlock.Heading -> Text(
                    inline(block.text, inlineColors),
                    color = color,
                    fontSize = when (block.level) { 1 -> 20.sp; 2 -> 18.sp; 3 -> 16.5.sp; else -> fontSize },
                    fontWeight = FontWeight.Bold,
                    lineHeight = when (block.level) { 1 -> 26.sp; 2 -> 24.sp; else -> 22.sp },
                    modifier = Modifier.padding(top = 4.dp),
                )
                is MdBlock.Code -> CodeBlockView(block, codeColors, onClick = { copied = true })
                is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The Row's IntrinsicSize.Min height lets this fillMaxHeight bar stretch to
                    // exactly the quoted text's height.
                    Box(Modifier.width(3.dp).fillMaxHeight().clip(RoundedCornerShape(2.dp))
                        .background(theme.accent.copy(alpha = 0.8f)))
                    Text(
                        inline(block.text, inlineColors), color = color.copy(alpha = 0.85f),
                        fontSize = fontSize, fontStyle = FontStyle.Italic,
                        lineHeight = fontSize * 1.4f,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
                is MdBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Indentation grows with depth: depth 2 gives 28 dp. The marker's 18 dp
                    // minimum width keeps item text aligned across markers of different width.
                    block.items.forEach { item ->
                        Row(modifier = Modifier.padding(start = (item.depth * 14).dp)) {
                            Text(item.marker, color = color.copy(alpha = 0.7f),
                                fontSize = fontSize, modifier = Modifier.widthIn(min = 18.dp))
                            Text(inline(item.text, inlineColors), color = color,
                                fontSize = fontSize, lineHeight = fontSize * 1.35f)
                        }
                    }
                }
                is MdBlock.Table -> TableView(block, color = color, fontSize = fontSize,
                    colors = inlineColors, codeColors = codeColors)
                is MdBlock.Think -> ThinkBlockView(block, color = color, fontSize = fontSize)
                // Rule carries no data and is matched as a single object rather than by type.
                MdBlock.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp)
                    .background(color = color.copy(alpha = 0.2f)))
            }
        }
        // Appears for 1400 ms after an inline code tap or a code block body click. The code block
        // header button only updates the block's own label.
        if (copied) Text("✓ Скопировано", color = theme.accent, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.End))
    }
}

/**
 * Keeps its own copied flag with a 1600 ms timeout. The header button copies and changes only the
 * local label. A body click copies, changes the local label and also calls onClick, which raises
 * the parent's label.
 */
@Composable
private fun CodeBlockView(code: MdBlock.Code, colors: CodeColors, onClick: () -> Unit = {}) {
    val clip = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    LaunchedEffect(copied) { if (copied) { delay(1600); copied = false } }

    // Подсветка в remember — не вычисляется при каждом рекомпоузе
    val highlighted = remember(code.code, code.lang, colors) {
        // highlightCode runs again only when the code, the language or the palette changes.
        highlightCode(code.code, code.lang, colors)
    }

    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.background),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().background(colors.header).padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // A blank language is shown as "код".
            Text(code.lang.ifBlank { "код" }, color = colors.comment, fontSize = 11.sp,
                fontFamily = FontFamily.Monospace)
            Text(
                if (copied) "✓ Скопировано" else "Копировать",
                color = if (copied) colors.string else colors.text.copy(alpha = 0.75f),
                fontSize = 11.sp,
                modifier = Modifier.clip(RoundedCornerShape(6.dp))
                    .clickable { clip.setText(AnnotatedString(code.code)); copied = true }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
        // Horizontal scroll keeps long code lines on one line instead of wrapping them.
        Box(Modifier.clickable { clip.setText(AnnotatedString(code.code)); copied = true; onClick() }.horizontalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(highlighted, color = colors.text, fontSize = 12.5.sp,
                fontFamily = FontFamily.Monospace, lineHeight = 17.sp)
        }
    }
}

@Composable
private fun TableView(table: MdBlock.Table, color: Color, fontSize: TextUnit,
    colors: InlineColors, codeColors: CodeColors) {
    val border = color.copy(alpha = 0.25f)
    // The column count is the larger of the header size and the longest row. Example: a 2-cell
    // header with rows of 3 and 1 cells gives 3 columns, and short rows are padded with empty
    // cells.
    val cols = maxOf(table.header.size, table.rows.maxOfOrNull { it.size } ?: 0)
    Box(Modifier.horizontalScroll(rememberScrollState())) {
        Column(Modifier.border(1.dp, border, RoundedCornerShape(6.dp)).clip(RoundedCornerShape(6.dp))) {
            @Composable fun RowOf(list: List<String>, head: Boolean) {
                // IntrinsicSize.Min together with each cell's fillMaxHeight gives every cell in a
                // row the height of its tallest cell. Each cell width is limited to 64–220 dp.
                Row(Modifier.height(IntrinsicSize.Min)) {
                    for (idx in 0 until cols) {
                        Box(
                            Modifier.widthIn(min = 64.dp, max = 220.dp)
                                .fillMaxHeight()
                                .background(if (head) codeColors.header.copy(alpha = 0.55f) else Color.Transparent)
                                .border(0.5.dp, border)
                                .padding(horizontal = 8.dp, vertical = 5.dp),
                        ) {
                            // getOrElse renders a missing cell as an empty string rather than
                            // failing on a short row.
                            Text(inline(list.getOrElse(idx) { "" }, colors), color = color, fontSize = fontSize * 0.9f,
                                fontWeight = if (head) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
            RowOf(table.header, head = true)
            table.rows.forEach { RowOf(it, head = false) }
        }
    }
}

@Composable
private fun ThinkBlockView(think: MdBlock.Think, color: Color, fontSize: TextUnit) {
    // Starts expanded while the block is still open and collapsed once it is closed. Keying on
    // closed resets any manual toggle when that value changes.
    var expanded by remember(think.closed) { mutableStateOf(!think.closed) }
    val words = remember(think.text) {
        // Trimming and then splitting on whitespace counts words. Blank text splits to a single
        // empty string, which the isNotBlank filter counts as 0.
        think.text.trim().split(Regex("\\s+")).count { it.isNotBlank() }
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.04f))
            .border(1.dp, color.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header shows an in-progress label while the block is open and the word count
                // once it is closed.
                Text(
                    if (!think.closed) "💭 Размышляет..." else "💭 Размышления ($words сл.)",
                    color = color.copy(alpha = 0.75f),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(if (expanded) "▲" else "▼", color = color.copy(alpha = 0.5f), fontSize = 11.sp)
        }
        // The body is shown as raw text, not run through inline, and is hidden when blank even if
        // expanded.
        if (expanded && think.text.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = think.text,
                color = color.copy(alpha = 0.7f),
                fontSize = fontSize * 0.88f,
                fontStyle = FontStyle.Italic,
                lineHeight = fontSize * 0.88f * 1.35f,
                modifier = Modifier.padding(top = 2.dp, bottom = 4.dp),
            )
        }
    }
}
