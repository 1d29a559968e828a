package im.bridge.database

const val MAX_QUICK_REPLIES = 20

private val LINK_LINE = Regex("")

/**
 * Раскрывает короткие варианты ответа из блока ```choices / ```buttons
 * (по одному варианту на строке: «Текст» или «Текст|значение» или «Текст|значение|стиль»).
 * Остальной текст остаётся как есть. Значение у варианта без «|» совпадает с текстом.
 * [lenient] включает разбор неразмеченного блока в конце ответа.
 */
fun extractChoices(body: String, lenient: Boolean = false): Pair<String, List<QuickReply>> {
    if (!body.contains("```")) return body to emptyList()
    val lines = body.replace("\r\n", "\n").split('\n')
    val keep = mutableListOf<String>()
    val replies = mutableListOf<QuickReply>()
    var i = 0
    while (i < lines.size) {
        val t = lines[i].trim().lowercase()
        if (t == "```choices" || t == "```buttons") {
            var j = i + 1
            val block = mutableListOf<String>()
            while (j < lines.size && lines[j].trim() != "```") {
                block += lines[j]; j++
            }
            val closed = j < lines.size
            if (closed) {
                for (row in block) {
                    val parts = row.split('|').map { it.trim() }
                    val text = parts.getOrNull(0) ?: ""
                    if (text.isEmpty()) continue
                    val value = parts.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: text
                    val style = parts.getOrNull(2)?.lowercase()?.takeIf { it == "primary" || it == "danger" } ?: "default"
                    replies += QuickReply(label = text, value = value, style = style)
                }
            }
            i = if (closed) j + 1 else lines.size
        } else {
            keep += lines[i]
            i++
        }
    }

    // Fallback: модель не удержала формат и выдала варианты в голом ``` ... ``` блоке без метки,
    // напр. «Да|хочу дашборд»/«Нет. Продолжай свой план». Строгий парсер выше метку не увидел.
    // Берём последний блок, стоящий В КОНЦЕ ответа (после него только пустые строки), целиком
    // заполненный строками вида «текст|значение[|стиль]». Нужно либо >1 строки, либо хотя бы
    // одна строка с двумя «|» — так ловим и список ответов на вопрос, и одиночную кнопку.
    // Блоки кода в середине ответа (с прозой после них) не трогаем.
    if (lenient && replies.isEmpty()) {
        val choiceLine = Regex("^[^|]+\\|[^|]+(\\|\\s*(primary|danger)?\\s*)?$")
        var endIdx = keep.lastIndex
        while (endIdx >= 0 && keep[endIdx].isBlank()) endIdx--
        if (endIdx >= 0 && keep[endIdx].trim() == "```") {
            var firstIdx = endIdx - 1
            while (firstIdx >= 0 && keep[firstIdx].trim() != "```") firstIdx--
            if (firstIdx >= 0) {
                val blockLines = keep.subList(firstIdx + 1, endIdx).filter { it.isNotBlank() }
                val valid = blockLines.isNotEmpty() &&
                    blockLines.all { choiceLine.matches(it.trim()) } &&
                    (blockLines.size >= 2 || blockLines.any { it.count { c -> c == '|' } == 2 })
                if (valid) {
                    for (row in blockLines) {
                        val parts = row.split('|').map { it.trim() }
                        val text = parts.getOrNull(0) ?: ""
                        if (text.isEmpty()) continue
                        val value = parts.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: text
                        val style = parts.getOrNull(2)?.lowercase()?.takeIf { it == "primary" || it == "danger" } ?: "default"
                        replies += QuickReply(label = text, value = value, style = style)
                    }
                    while (keep.size > firstIdx) keep.removeAt(keep.lastIndex)
                }
            }
        }
    }

    return keep.joinToString("\n").trim() to replies.take(MAX_QUICK_REPLIES)
}

/**
 * Однострочное превью markdown-текста: пропускает строки-ограничители блоков кода
 * и шапку «Шаги выполнения» до разделителя «---».
 */
fun markdownPreview(text: String): String {
    val trimmed = text.trimStart()
    val source = if (trimmed.startsWith("\ud83d\udccb **Шаги выполнения:**") && trimmed.contains("\n---\n")) {
        trimmed.substringAfter("\n---\n").trimStart()
    } else {
        text
    }
    val joined = source.lines()
        .filter { !it.trim().startsWith("```") && !it.trim().startsWith("~~~") }
        .joinToString(" ")
    val step1 = Regex("").replace(joined, "")
    val step2 = Regex("").replace(step1, " ")
        .replace("**", "")
        .replace("__", "")
        .replace("~~", "")
        .replace("`", "")
    return Regex("").replace(step2, " ").trim()
}

/** Делит текст на подпись и ссылку, если последняя строка — ссылка, а подпись не пуста. */
fun splitCaptionAndLink(body: String): Pair<String, String>? {
    val s = body.trim()
    val i = s.lastIndexOf('\n')
    if (i <= 0) return null
    val link = s.substring(i + 1).trim()
    val caption = s.substring(0, i).trim()
    return if (caption.isNotEmpty() && LINK_LINE.matches(link)) caption to link else null
}

fun captionWithoutLink(body: String, url: String?): String {
    if (url.isNullOrBlank()) return body
    val s = body.trim()
    if (s == url) return ""
    if (s.contains(url)) return s.replace(url, "").trim()
    return Regex("").replace(s, "").trim()
}

/** Ссылка с ключом во фрагменте после «#»: не меньше 56 hex-символов, чётной длины. */
fun isValidAesGcmLink(url: String?): Boolean {
    if (url == null || !url.startsWith("")) return false
    val key = url.substringAfter('#', "")
    if (key.length < 56 || key.length % 2 != 0) return false
    return key.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
