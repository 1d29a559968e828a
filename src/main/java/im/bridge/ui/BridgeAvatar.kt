package im.bridge.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Универсальный аватар Bridge.
 *
 * Режимы:
 * - STANDARD: круг с первой буквой имени, цвет accent/background.
 *   Нет ссылки → цветной круг с буквой.
 * - MATRIX: тёмный круг с тонкой радиальной тенью,
 *   зелёный моноширинный текст. Нет ссылки → глиф первой буквы в терминальном стиле.
 *
 * Если ссылка на аватар задана, в любом режиме показывается изображение через PlatformAsyncImage.
 *
 * Примеры:
 * ```
 * BridgeAvatar(
 *   avatarUrl = "https://...",
 *   displayName = "User",
 *   theme = beigeTheme,
 *   avatarSize = 48.dp,
 *   onClick = { openProfileEdit() }
 * )
 * ```
 */
@Composable
fun BridgeAvatar(
    avatarUrl: String?,
    displayName: String,
    theme: ColorThemeConfig,
    modifier: Modifier = Modifier,
    avatarSize: Dp = 48.dp,
    fontSize: TextUnit = 20.sp,
    accentLevel: Int = 0,
    isChannel: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Clip comes before clickable and the children, so the image, the backgrounds and the click
    // indication are all cut to the circle.
    Box(
        modifier = modifier
            .size(avatarSize)
            .clip(CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // A non-blank URL always wins, whatever the mode; a null, empty or whitespace-only URL
        // falls through to the letter avatars. The MATRIX check must stay before else, or the
        // terminal style is never reached.
        when {
            // URL аватара — показываем изображение
            !avatarUrl.isNullOrBlank() -> {
                PlatformAsyncImage(
                    urlOrPath = avatarUrl,
                    contentDescription = displayName,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Матрица без аватара — терминальный стиль
            theme.mode == ThemeMode.MATRIX -> {
                MatrixAvatarContent(
                    name = displayName,
                    avatarSize = avatarSize,
                    fontSize = fontSize,
                    accentLevel = accentLevel,
                    isChannel = isChannel,
                )
            }
            // Стандартные режимы — цветной круг с буквой
            else -> {
                StandardAvatarContent(
                    name = displayName,
                    config = theme,
                    fontSize = fontSize,
                    accentLevel = accentLevel,
                    isChannel = isChannel,
                )
            }
        }
    }
}

/** Терминальный стиль для МАТРИЦЫ — буква поверх тёмного фона с кольцом. */
@Composable
private fun MatrixAvatarContent(
    name: String,
    avatarSize: Dp,
    fontSize: TextUnit,
    accentLevel: Int,
    isChannel: Boolean,
) {
    // The letter is recomputed only when the name or the channel flag changes. For "  anna" it is
    // "A"; an empty or blank name gives "?". Channels use "#" here.
    val char = remember(name, isChannel) {
        when {
            isChannel -> "#"
            else -> name.trim().take(1).uppercase().ifBlank { "?" }
        }
    }

    // Тёмный фон — радиальная тень рядом с центром
    val bgBrush = remember {
        // With no center or radius given, the gradient is centred and sized to the draw area. It
        // has no size inputs, so remembering it without keys is enough.
        Brush.radialGradient(
            colors = listOf(
                Color(0xFF083315),   // внутренний — чуть светлее
                Color(0xFF021708),   // средний
                Color(0xFF000802),   // внешний — почти полная чернота
            )
        )
    }

    // Тонкое свечение по ободу (усилить при accent)
    val borderColor = if (accentLevel > 0) MatrixGreen else MatrixGreen.copy(alpha = 0.75f)
    // Only a positive accentLevel strengthens the rim; zero and negative values look the same.
    val borderWidth = if (accentLevel > 0) 1.8f.dp else 1.2f.dp

    // The border is drawn after the gradient, so the rim sits on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBrush)
            .border(borderWidth, borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Тонкое кольцо с засечками на фоне
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Geometry is in pixels and scales with the canvas. For a 100 px canvas: r = 50, ring
            // radius 38, tick length 7.
            val r = size.minDimension / 2f
            val cx = size.width / 2f
            val cy = size.height / 2f
            val innerR = r * 0.76f
            val tickLen = r * 0.14f
            drawCircle(
                color = MatrixGreen.copy(alpha = 0.2f),
                radius = innerR,
                style = Stroke(width = 1f),
            )
            // Четыре коротких штриха на кольце по осям
            val tc = MatrixGreen.copy(alpha = 0.35f)
            // Each tick is centred on the ring, running from innerR − tickLen/2 to innerR +
            // tickLen/2 (34.5 to 41.5 px for a 100 px canvas).
            drawLine(tc, Offset(cx, cy - innerR - tickLen / 2), Offset(cx, cy - innerR + tickLen / 2), strokeWidth = 1f)
            drawLine(tc, Offset(cx, cy + innerR - tickLen / 2), Offset(cx, cy + innerR + tickLen / 2), strokeWidth = 1f)
            drawLine(tc, Offset(cx - innerR - tickLen / 2, cy), Offset(cx - innerR + tickLen / 2, cy), strokeWidth = 1f)
            drawLine(tc, Offset(cx + innerR - tickLen / 2, cy), Offset(cx + innerR + tickLen / 2, cy), strokeWidth = 1f)
        }

        // Буква — зелёная моноширинная, с ореолом
        Text(
            text = char,
            color = MatrixGreen,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            style = TextStyle(
                shadow = Shadow(
                    color = MatrixGreen.copy(alpha = 0.8f),
                    blurRadius = 10f,
                )
            ),
        )
    }
}

/** STANDARD/BEIGE — цветной круг с буквой имени. */
@Composable
private fun StandardAvatarContent(
    name: String,
    config: ColorThemeConfig,
    fontSize: TextUnit,
    accentLevel: Int,
    isChannel: Boolean,
) {
    // Same derivation as the matrix avatar, except that channels show "Г".
    val char = remember(name, isChannel) {
        when {
            isChannel -> "Г"
            else -> name.trim().take(1).uppercase().ifBlank { "?" }
        }
    }

    // Цвет фона
    val bgColor = if (accentLevel > 0) config.accent else {
        // Без accent — приглушённый фон из варианта темы
        Color(when {
            // The beige check comes first, so a beige theme keeps this colour even when it is
            // dark.
            config.isBeigeMode() -> 0xFF9A8268   // тёплый бежевый
            config.isDark -> 0xFF334155         // тёмно-серый
            else -> 0xFF64748B                  // серо-голубой
        })
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgColor),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = char,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
        )
    }
}
