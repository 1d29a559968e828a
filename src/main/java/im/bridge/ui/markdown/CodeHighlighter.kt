/*
 * Turns a code block into an AnnotatedString with coloured spans for comments, strings, numbers
 * and keywords. highlightCode maps the language tag to a Family and returns plain text for PLAIN
 * or oversized input. Otherwise it walks every match of one combined regex, which tokenRegex
 * builds and regexCache keeps per family. Text between matches is copied unstyled, and each match
 * is coloured by which of the four capture groups it hit. Identifiers get colour only when they
 * appear in the family's keyword set from keywordsOf.
 */
package im.bridge.ui.markdown

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * Лёгкая подсветка синтаксиса блоков кода ```lang ... ```.
 *
 *  Токенизация идёт ОДНИМ проходом по regex; группы: `(...)` comment, `("..."|'...'|`...`)` string,
 *  `(\b\d...\b)` number, `(\w+)` identifier. Совпавший токен поглощает свой текст — поэтому слова внутри
 *  комментариев/строк не подсвечиваются. Ключевые слова подсвечиваются по набору семейства языка ([Family]).
 *  Блоки длиннее [MAX_HIGHLIGHT_CHARS] отдаются как плоский текст.
 *
 *  Цвета приходят снаружи ([CodeColors]).
 */
private fun tokenRegex(f: Family): Regex {
    // Each block-comment alternative ends at its terminator or at end of input, so an unclosed
    // block comment colours the rest of the code instead of not matching at all.
    val comment = when (f) {
        Family.C_LIKE -> """//[^\n]*|/\*[\s\S]*?(?:\*/|$)"""
        Family.PYTHON, Family.SHELL, Family.DATA -> """#[^\n]*"""
        Family.SQL -> """--[^\n]*|/\*[\s\S]*?(?:\*/|$)"""
        Family.MARKUP -> """<!--[\s\S]*?(?:-->|$)"""
        // This pattern can never match, so group 1 always exists and the group numbers stay the
        // same for every family.
        Family.PLAIN -> """(?!x)x"""
    }
    // Triple quotes are tried before the plain double quote so they are not split into empty ""
    // pairs. Quoted strings accept backslash escapes and stop at a newline with the closing quote
    // optional, so an unclosed string ends at its line.
    val str = "\"\"\"" + """[\s\S]*?(?:""" + "\"\"\"" + """|$)""" + """|"(?:\\.|[^"\\\n])*"?|'(?:\\.|[^'\\\n])*'?|`[^`\n]*`?"""
    // Alternation order sets priority at each position: comment, then string, then number, then
    // identifier. Identifiers cannot start with a digit, so in x = 0x1F // 42 the token 0x1F is a
    // number and "// 42" is one comment token.
    return Regex(
        """($comment)|($str)|(\b0[xX][0-9a-fA-F]+\b|\b\d+(?:\.\d+)?\b)|([A-Za-z_][A-Za-z_0-9]*)""",
    )
}

fun highlightCode(code: String, lang: String, colors: CodeColors): AnnotatedString {
    val f = familyOf(lang)
    // MARKUP still passes this check and gets comment, string and number colours, but no keywords.
    if (f == Family.PLAIN || code.length > MAX_HIGHLIGHT_CHARS) return AnnotatedString(code)
    val kw = keywordsOf(f)
    val rx = regexCache.getOrPut(f) { tokenRegex(f) }
    return buildAnnotatedString {
        var p = 0
        // findAll yields non-overlapping matches from left to right, so p only moves forward and
        // each gap before a match is appended once, unstyled.
        rx.findAll(code).forEach { m ->
            val s = m.range.first
            val e = m.range.last + 1
            if (s > p) append(code.substring(p, s))
            val tok = m.value
            val styleColor = when {
                m.groups[1] != null -> colors.comment
                m.groups[2] != null -> colors.string
                m.groups[3] != null -> colors.number
                // The keyword check is case-sensitive, which is why SQL lists both spellings;
                // other identifiers are appended without a span.
                m.groups[4] != null && tok in kw -> colors.keyword
                else -> null
            }
            if (styleColor != null) {
                pushStyle(SpanStyle(color = styleColor))
                append(tok)
                pop()
            } else {
                append(tok)
            }
            p = e
        }
        // Text after the last match, or the whole block when nothing matched, is copied as is.
        if (p < code.length) append(code.substring(p))
    }
}

/** Лимит подсветки: выше этого размера текст блока кода не разбирается regex-ом, чтобы не тормозить UI. */
private const val MAX_HIGHLIGHT_CHARS = 20_000

// === Конфиг подсветки per-language =================================================

private val C_LIKE = setOf(
    "if", "else", "for", "while", "do", "switch", "case", "break", "continue", "return",
    "class", "struct", "enum", "interface", "new", "this", "super", "static", "final", "const",
    "var", "val", "let", "void", "int", "long", "float", "double", "char", "bool", "boolean",
    "true", "false", "null", "nil", "try", "catch", "finally", "throw", "throws",
    "import", "package", "from", "public", "private", "protected", "abstract", "override",
    "fun", "function", "async", "await", "export", "default", "extends", "implements",
    "typeof", "instanceof", "in", "is", "as", "when", "object", "companion", "data", "sealed",
    "suspend", "namespace", "using", "template", "typename", "auto", "unsigned", "signed",
    "extern", "volatile", "inline", "operator", "fn", "mut", "impl", "trait", "pub", "use",
    "mod", "match", "loop", "where", "crate", "self", "Self", "move", "ref", "func", "go",
    "defer", "chan", "map", "range", "select", "type", "undefined", "of", "yield", "with",
    "delete", "void",
)

private val PYTHON = setOf(
    "def", "class", "if", "elif", "else", "for", "while", "return", "import", "from", "as",
    "try", "except", "finally", "raise", "with", "lambda", "pass", "break", "continue", "in",
    "is", "not", "and", "or", "None", "True", "False", "yield", "async", "await", "global",
    "nonlocal", "del", "assert", "self", "print",
)

/**
 * Common command names are included, so they get the keyword colour in shell blocks.
 */
private val SHELL = setOf(
    "if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac",
    "function", "return", "in", "export", "local", "echo", "cd", "ls", "cat", "grep", "sed",
    "awk", "su", "sudo", "pm", "am", "curl", "git", "python3", "java", "chmod", "chown",
    "mkdir", "rm", "cp", "mv", "tail", "head", "kill", "true", "false", "exit", "set", "unset",
    "source",
)

private val SQL = setOf(
    "select", "from", "where", "insert", "into", "values", "update", "set", "delete", "create",
    "table", "drop", "alter", "join", "left", "right", "inner", "outer", "on", "group", "by",
    "order", "limit", "having", "and", "or", "not", "null", "as", "distinct", "union", "index",
    "primary", "key", "SELECT", "FROM", "WHERE", "INSERT", "INTO", "VALUES", "UPDATE", "SET",
    "DELETE", "CREATE", "TABLE", "DROP", "ALTER", "JOIN", "ON", "GROUP", "BY", "ORDER", "LIMIT",
    "AND", "OR", "NOT", "NULL", "AS",
)

/**
 * Only literal values are listed, since keys and values in data formats are otherwise plain
 * identifiers.
 */
private val DATA = setOf("true", "false", "null", "True", "False", "None", "yes", "no", "on", "off")

/**
 * Each Family gets its regex built on first use and reused for later blocks.
 */
private val regexCache = HashMap<Family, Regex>()

/**
 * The tag is lowercased first, so "Kotlin" and "KT" both map to C_LIKE and an empty tag maps to
 * PLAIN.
 */
private fun familyOf(lang: String): Family = when (lang.lowercase()) {
    "", "text", "txt", "plain", "log", "diff" -> Family.PLAIN
    "kotlin", "kt", "kts", "java", "swift", "dart", "c", "cpp", "c++", "h", "hpp", "cs",
    "csharp", "rust", "rs", "go", "golang", "js", "jsx", "ts", "tsx", "javascript", "typescript",
    "scala", "groovy", "gradle", "php" -> Family.C_LIKE
    "python", "py", "python3", "ruby", "rb" -> Family.PYTHON
    "bash", "shell", "sh", "zsh", "fish", "powershell", "ps1", "cmd", "console", "termux" -> Family.SHELL
    "sql", "sqlite", "mysql", "psql" -> Family.SQL
    "json", "yaml", "yml", "toml", "ini", "conf", "properties", "env" -> Family.DATA
    "xml", "html", "xhtml", "svg" -> Family.MARKUP
    else -> Family.C_LIKE  // неизвестный язык подсвечивается как C-подобный
}

/**
 * MARKUP and PLAIN fall into the empty set, so no identifier in them is coloured as a keyword.
 */
private fun keywordsOf(f: Family): Set<String> = when (f) {
    Family.C_LIKE -> C_LIKE
    Family.PYTHON -> PYTHON
    Family.SHELL -> SHELL
    Family.SQL -> SQL
    Family.DATA -> DATA
    else -> emptySet()
}
