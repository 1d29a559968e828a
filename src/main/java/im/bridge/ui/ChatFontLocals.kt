/*
 * Supplies the chat font choice and message text size through composition locals. When no provider
 * is present, they fall back to the system font and ChatFontSettings.DEFAULT_SP. It also maps each
 * ChatFont to a FontFamily, which must happen in composition because the resource Font calls are
 * composable.
 */
@file:JvmName("ChatFontKt")

package im.bridge.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import im.bridge.resources.Res
import im.bridge.resources.inter_bold
import im.bridge.resources.inter_regular
import im.bridge.resources.source_serif_bold
import im.bridge.resources.source_serif_regular

import org.jetbrains.compose.resources.Font

/// Выбранный шрифт переписки.
val LocalChatFont: ProvidableCompositionLocal<ChatFont> = compositionLocalOf { ChatFont.SYSTEM }

/// Размер текста сообщений в sp.
val LocalChatFontSizeSp: ProvidableCompositionLocal<Float> = compositionLocalOf { ChatFontSettings.DEFAULT_SP }

/// Семейство шрифтов для выбранного пункта пикера.
@Composable
fun ChatFont.fontFamily(): FontFamily = when (this) {
    // SYSTEM uses the platform default family and loads no bundled font files.
    ChatFont.SYSTEM -> FontFamily.Default
    // Only Normal and Bold files are registered, so bold message text gets its own font file.
    ChatFont.INTER -> FontFamily(
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_bold,    FontWeight.Bold),
    )
    ChatFont.SERIF -> FontFamily(
        Font(Res.font.source_serif_regular, FontWeight.Normal),
        Font(Res.font.source_serif_bold,    FontWeight.Bold),
    )
}
