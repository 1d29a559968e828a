package im.bridge.ui.markdown

import androidx.compose.ui.graphics.Color

/** Цвета блока кода: фон тела и шапки, основной текст и цвета по классу токенов
 *  для [highlightCode]. */
data class CodeColors(
    val background: Color,   // фон тела блока кода
    val header: Color,       // фон шапки
    val text: Color,         // основной текст (без токенов)
    val keyword: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
)
