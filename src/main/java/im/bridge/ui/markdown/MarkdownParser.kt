/*
 * Decides whether chat text needs markdown rendering and splits it into a flat list of MdBlock
 * values. looksLikeMarkdown is a quick yes/no pre-check. parseMarkdown walks the normalized lines
 * once with a single index. Each branch consumes its own lines and moves the index past them.
 * Plain text collects in a shared paragraph buffer, which is flushed before every other block and
 * once more at the end. indentOf and dropIndent measure indent the same way, with a tab counted as
 * 4 columns.
 */
package im.bridge.ui.markdown

private val HEADING = Regex("")

private val RULE = Regex("")

private val LIST_ITEM = Regex("")

private val TABLE_SEP = Regex("")

private val RE_INLINE_CODE = Regex("")

private val RE_MD_LINK = Regex("""\[[^\]\n]+]\(https?://[^)\s]+\)""")

private val RE_HEADING_START = Regex("")

private val RE_QUOTE_START = Regex("")

private val RE_LIST_START = Regex("")

private val RE_TABLE_ROW = Regex("")

private val RE_HASHTAG = Regex("")

private val RE_MENTION = Regex("")

/** Cheap gate: does [text] look like it contains any markdown we render? */
fun looksLikeMarkdown(text: String): Boolean {
    // Each check returns on its first hit, so the cheap substring tests run before the regex
    // scans. A text shorter than two characters is never treated as markdown.
    if (text.length < 2) return false
    if (text.contains("<think>") || text.contains("</think>")) return true
    if (text.contains("```") || text.contains("~~~")) return true
    if (text.contains("**") || text.contains("__") || text.contains("~~")) return true
    if (RE_INLINE_CODE.containsMatchIn(text)) return true
    if (RE_MD_LINK.containsMatchIn(text)) return true
    if (RE_HEADING_START.containsMatchIn(text)) return true
    if (RE_QUOTE_START.containsMatchIn(text)) return true
    // A list marker alone is not enough: the text must also span more than one line.
    if (RE_LIST_START.containsMatchIn(text) && text.contains('\n')) return true
    // A table needs a row match plus some line that holds both a dash and a pipe and fully matches
    // TABLE_SEP. These are the same tests the table branch of parseMarkdown applies to the line
    // under the header.
    if (RE_TABLE_ROW.containsMatchIn(text) &&
        text.lines().any { ln -> ln.contains('-') && TABLE_SEP.matches(ln) && ln.contains('|') }
    ) {
        return true
    }
    if (RE_HASHTAG.containsMatchIn(text)) return true
    if (RE_MENTION.containsMatchIn(text)) return true
    return false
}

/** Trimmed cells of a table row, without the edge pipes. */
private fun splitRow(line: String): List<String> {
    // After trimming, at most one pipe is removed from each edge, so "| a | b |" becomes " a | b "
    // before it is split. Each resulting piece is then trimmed.
    var t = line.trim()
    if (t.startsWith("|")) t = t.substring(1)
    if (t.endsWith("|")) t = t.dropLast(1)
    return t.split(*charArrayOf()).map { it.trim() }
}

/** Leading indent width in columns (a tab counts as 4). */
private fun indentOf(line: String): Int {
    var n = 0
    // Counting stops at the first character that is neither a space nor a tab. For example, " \tx"
    // gives 1 + 4 = 5.
    for (c in line) {
        when (c) {
            ' ' -> n++
            '\t' -> n += 4
            else -> break
        }
    }
    return n
}

/** [line] without its first [columns] columns of indent, counted as [indentOf] counts them. */
private fun dropIndent(line: String, columns: Int): String {
    var cols = 0
    var cut = 0
    // A tab can overshoot the budget. Dropping 2 columns from "\tfoo" removes the whole tab and
    // returns "foo". A line shorter than the budget returns "".
    while (cols < columns && cut < line.length) {
        cols += if (line[cut] == '\t') 4 else 1
        cut++
    }
    return line.substring(cut)
}

/** Block-parse [src] into [MdBlock]s. */
fun parseMarkdown(src: String): List<MdBlock> {
    // CRLF and lone CR are turned into LF first, so no branch ever sees a carriage return.
    val lines = src.replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf())
    val blocks = ArrayList<MdBlock>()
    val para = StringBuilder()
    var i = 0

    // Emits the buffered paragraph with trailing whitespace removed. An empty buffer adds nothing.
    fun flushPara() {
        if (para.isNotEmpty()) {
            blocks.add(MdBlock.Paragraph(para.toString().trimEnd()))
            para.clear()
        }
    }

    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        val indent = indentOf(line)

        // Branch order sets precedence: think, fence, heading, rule, quote, table, list, and
        // finally paragraph.
        when {
            trimmed.isEmpty() -> {
                flushPara()
                i++
            }

            trimmed.startsWith("<think>") -> {
                flushPara()
                // Gather everything until </think>; the content is kept as newline-joined text.
                val acc = ArrayList<String>()
                val firstRest = trimmed.removePrefix("<think>").trim()
                var closed = false
                if (firstRest.isNotEmpty()) {
                    // When both tags are on one line, "<think>a</think> b" yields Think("a",
                    // true), and "b" is queued into the paragraph buffer.
                    if (firstRest.contains("</think>")) {
                        acc.add(firstRest.substringBefore("</think>").trim())
                        closed = true
                        // Text after </think> on the same line belongs to the normal stream.
                        val after = firstRest.substringAfter("</think>").trim()
                        if (after.isNotEmpty()) para.append(after).append('\n')
                    } else {
                        acc.add(firstRest)
                    }
                }
                // The scan continues until a line contains "</think>". Lines in between are kept
                // untrimmed. If the input ends first, closed stays false, but the Think block is
                // still emitted with what was gathered.
                if (!closed) {
                    i++
                    while (i < lines.size) {
                        val l = lines[i]
                        if (l.contains("</think>")) {
                            val before = l.substringBefore("</think>").trim()
                            if (before.isNotEmpty()) acc.add(before)
                            val after = l.substringAfter("</think>").trim()
                            if (after.isNotEmpty()) para.append(after).append('\n')
                            closed = true
                            i++
                            break
                        }
                        acc.add(l)
                        i++
                    }
                } else {
                    // In the single-line case, only the opening line needs to be skipped.
                    i++
                }
                blocks.add(MdBlock.Think(acc.joinToString("\n").trim(), closed))
            }

            trimmed.startsWith("```") || trimmed.startsWith("~~~") -> {
                flushPara()
                // A closing line must start with the same three characters after trimming and
                // consist only of that character. So "````" closes "```", but "~~~" does not.
                val fence = trimmed.substring(0, 3)
                // Language token = first word after the fence ("```kotlin title" -> "kotlin").
                val lang = trimmed.removePrefix(fence).trim().takeWhile { !it.isWhitespace() }.lowercase()
                val acc = ArrayList<String>()
                i++
                var closed = false
                while (i < lines.size) {
                    val l = lines[i]
                    if (l.trim().startsWith(fence) && l.trim().all { it == fence[0] }) {
                        closed = true
                        break
                    }
                    // Strip the fence's own indent (in columns, a tab being 4) from content lines.
                    acc.add(if (indentOf(l) >= indent) dropIndent(l, indent) else l.trimStart())
                    i++
                }
                blocks.add(MdBlock.Code(lang, acc.joinToString("\n"), closed))
                i++ // consume the closing fence (no-op if we ran off the end)
            }

            // At four or more columns of indent, headings and rules are not recognized, and the
            // line falls through to later branches. The level is the length of group 1, and the
            // text is group 2.
            indent < 4 && HEADING.matchEntire(trimmed) != null -> {
                flushPara()
                val m = HEADING.matchEntire(trimmed)!!
                blocks.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim().trimEnd(*charArrayOf()).trim()))
                i++
            }

            indent < 4 && RULE.matches(trimmed) -> {
                flushPara()
                blocks.add(MdBlock.Rule)
                i++
            }

            // Consecutive quote lines each lose their first '>' and one following space. Any
            // further '>' markers stay in the text.
            trimmed.startsWith(">") -> {
                flushPara()
                val acc = ArrayList<String>()
                while (i < lines.size && lines[i].trim().startsWith(">")) {
                    acc.add(lines[i].trim().removePrefix(">").removePrefix(" "))
                    i++
                }
                blocks.add(MdBlock.Quote(acc.joinToString("\n")))
            }

            // Only a header line whose next line passes the separator tests starts a table. The
            // header and separator are skipped together. Body rows run until a blank or pipe-less
            // line, and may hold a different number of cells than the header.
            trimmed.contains('|') && i + 1 < lines.size &&
                lines[i + 1].contains('-') && lines[i + 1].contains('|') &&
                TABLE_SEP.matches(lines[i + 1]) -> {
                flushPara()
                val header = splitRow(trimmed)
                val rows = ArrayList<List<String>>()
                i += 2
                while (i < lines.size && lines[i].trim().isNotEmpty() && lines[i].contains('|')) {
                    rows.add(splitRow(lines[i]))
                    i++
                }
                blocks.add(MdBlock.Table(header, rows))
            }

            // The match runs against the untrimmed line, and depth is indent divided by 2. For
            // example, four spaces or one tab gives depth 2.
            LIST_ITEM.matchEntire(line) != null -> {
                flushPara()
                val items = ArrayList<MdBlock.ListItem>()
                while (i < lines.size) {
                    val l = lines[i]
                    val m = LIST_ITEM.matchEntire(l)
                    if (m != null) {
                        val marker = m.groupValues[2]
                        // Ordered items get their marker with a "." appended, while unordered
                        // items get an empty marker.
                        val ordered = marker[0].isDigit()
                        items.add(
                            MdBlock.ListItem(
                                depth = indentOf(l) / 2,
                                marker = if (ordered) marker.trimEnd(*charArrayOf()) + "." else "",
                                text = m.groupValues[3].trim(),
                            )
                        )
                        i++
                    } else if (l.isNotBlank() && indentOf(l) >= 2 && items.isNotEmpty()) {
                        // Lazy continuation: a more-indented, non-marker line extends the last item.
                        val last = items.removeAt(items.lastIndex)
                        items.add(last.copy(text = last.text + "\n" + l.trim()))
                        i++
                    } else break
                }
                // The list ends at any line that is blank, or that is neither a marker nor
                // indented at least two columns. Items stay flat and carry only their depth.
                blocks.add(MdBlock.Bullets(items))
            }

            else -> {
                // Paragraph lines accumulate, newline-separated.
                if (para.isNotEmpty()) para.append('\n')
                // Only trailing whitespace is dropped, so a paragraph line keeps its leading
                // indent.
                para.append(line.trimEnd())
                i++
            }
        }
    }
    // This flush emits a paragraph still pending at the end of input, including text queued after
    // a "</think>".
    flushPara()
    return blocks
}
