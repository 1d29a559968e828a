/*
 * Holds the app's colour constants, the mode helpers on ColorThemeConfig, and BridgeTheme, which
 * turns a ColorThemeConfig into a Material 3 colour scheme and typography. BridgeTheme publishes
 * the config and the chat font settings through composition locals, then wraps the content in
 * MaterialTheme. In Matrix mode it replaces both the scheme and the fonts and draws MatrixRain
 * behind the content. The button and switch helpers take the config as an argument and apply the
 * same Matrix-versus-other split to single controls.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Static local, so providing a different config recomposes everything below the provider rather
 * than only the readers; composables outside BridgeTheme get WhatsAppLight.
 */
val LocalBridgeTheme = staticCompositionLocalOf { ColorThemeConfig.WhatsAppLight }

// WhatsApp Colors
val WhatsAppGreen = Color(0xFF008069) // Dark green
val WhatsAppNeon = Color(0xFF25D366)  // Neon Light Green
val WhatsAppCheckBlue = Color(0xFF53BDEB) // Light blue
val WhatsAppOutgoingDark = Color(0xFF005C4B)
val WhatsAppIncomingDark = Color(0xFF202C33)
val WhatsAppOutgoingLight = Color(0xFFE7FFDB)
val WhatsAppIncomingLight = Color(0xFFFFFFFF)
val WhatsAppBadgeGreen = Color(0xFF25D366)
val WhatsAppSecondaryText = Color(0xFF8696A0)

// Matrix Colors
val MatrixGreen = Color(0xFF1ED760)
val MatrixText = Color(0xFF8CE6A8)
val MatrixDim = Color(0xFF4E9467)
val MatrixAlert = Color(0xFFE0735C)
val MatrixButtonBg = Color(0xFF0A3D1C)
val MatrixBorder = Color(0x661ED760)

// Beige Colors
val BeigeAlert = Color(0xFFB3382C)

val SuccessGreen = Color(0xFF25D366) // Semantic Success (alias)
val ErrorRed = Color(0xFFF15C6D)   // Semantic Error

/**
 * Mode predicates used by the helpers below; bridgeSwitchColors compares mode directly, which
 * gives the same result.
 */
fun ColorThemeConfig.isMatrixMode(): Boolean = mode == ThemeMode.MATRIX
fun ColorThemeConfig.isBeigeMode(): Boolean = mode == ThemeMode.BEIGE

/**
 * Light fill for settings sections; beige mode uses a warmer tone.
 */
fun ColorThemeConfig.lightField(): Color =
  Color(if (mode == ThemeMode.BEIGE) 0xFFF0EEE6 else 0xFFF0F2F5)

/**
 * Content colour for buttons; bridgeButtonColors uses the same pair, MatrixGreen in Matrix mode
 * and white otherwise.
 */
fun ColorThemeConfig.onButton(): Color = if (isMatrixMode()) MatrixGreen else Color.White

fun ColorThemeConfig.successColor(): Color = if (isMatrixMode()) MatrixGreen else SuccessGreen

/** Secondary text (hints, captions, dismiss buttons): the dim green in Matrix mode. */
val ColorThemeConfig.mutedText: Color get() = if (isMatrixMode()) MatrixDim else WhatsAppSecondaryText

/** Destructive titles: the error role of the colour schemes below. */
val ColorThemeConfig.danger: Color get() = if (isMatrixMode()) MatrixAlert else ErrorRed

/**
 * Builds the theme in three steps: a colour scheme, a typography, then the composition locals
 * around MaterialTheme. darkTheme only chooses between the dark and light Material defaults for
 * roles the config does not set; in Matrix mode that scheme is discarded, so darkTheme has no
 * effect there.
 */
@Composable
fun BridgeTheme(
    darkTheme: Boolean,
    themeConfig: ColorThemeConfig,
    content: @Composable () -> Unit,
) {
    val accent = themeConfig.accent
    val bg = themeConfig.background
    val surface = themeConfig.surface
    val bubble = themeConfig.incomingBubble

    // Both variants take the same eight roles from the config; the others, such as secondary and
    // outline, come from the Material defaults of the chosen variant.
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = bg,
            onBackground = themeConfig.text,
            surface = surface,
            onSurface = themeConfig.text,
            surfaceVariant = bubble,
            error = ErrorRed,
        )
    } else {
        lightColorScheme(
            primary = accent,
            onPrimary = Color.White,
            background = bg,
            onBackground = themeConfig.text,
            surface = surface,
            onSurface = themeConfig.text,
            surfaceVariant = bubble,
            error = ErrorRed,
        )
    }

    val isMatrix = themeConfig.mode == ThemeMode.MATRIX
    // Matrix mode keeps each default style's size and weight and only swaps the font family to
    // Monospace across all fifteen text styles.
    val typography = if (isMatrix) {
        Typography().let { base ->
            base.copy(
                displayLarge = base.displayLarge.copy(fontFamily = FontFamily.Monospace),
                displayMedium = base.displayMedium.copy(fontFamily = FontFamily.Monospace),
                displaySmall = base.displaySmall.copy(fontFamily = FontFamily.Monospace),
                headlineLarge = base.headlineLarge.copy(fontFamily = FontFamily.Monospace),
                headlineMedium = base.headlineMedium.copy(fontFamily = FontFamily.Monospace),
                headlineSmall = base.headlineSmall.copy(fontFamily = FontFamily.Monospace),
                titleLarge = base.titleLarge.copy(fontFamily = FontFamily.Monospace),
                titleMedium = base.titleMedium.copy(fontFamily = FontFamily.Monospace),
                titleSmall = base.titleSmall.copy(fontFamily = FontFamily.Monospace),
                bodyLarge = base.bodyLarge.copy(fontFamily = FontFamily.Monospace),
                bodyMedium = base.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                bodySmall = base.bodySmall.copy(fontFamily = FontFamily.Monospace),
                labelLarge = base.labelLarge.copy(fontFamily = FontFamily.Monospace),
                labelMedium = base.labelMedium.copy(fontFamily = FontFamily.Monospace),
                labelSmall = base.labelSmall.copy(fontFamily = FontFamily.Monospace),
              )
        }
    } else {
        Typography()
    }

    // collectAsState subscribes to the chat font settings, so a change of font or size recomposes
    // this theme and the locals below pick up the new values.
    val chatFont by ChatFontSettings.font.collectAsState()
    val chatFontSize by ChatFontSettings.sizeSp.collectAsState()

    // The chat font locals sit beside the theme config, so any screen under BridgeTheme can read
    // them without extra parameters.
    CompositionLocalProvider(
      LocalBridgeTheme provides themeConfig,
      LocalChatFont provides chatFont,
      LocalChatFontSizeSp provides chatFontSize,
    ) {
      MaterialTheme(
        colorScheme = if (isMatrix) {
          // Matrix mode ignores the scheme built above and supplies its own dark scheme, spelling
          // out containers, outlines and surface levels so Material components use Matrix tones
          // instead of baseline defaults. surfaceTint is transparent so elevated surfaces get no
          // tonal tint, and the error role matches the danger property.
          darkColorScheme(
            primary = MatrixGreen,
            onPrimary = Color.Black,
            primaryContainer = MatrixButtonBg,
            onPrimaryContainer = MatrixText,
            inversePrimary = MatrixDim,
            secondary = MatrixDim,
            onSecondary = Color.Black,
            secondaryContainer = MatrixButtonBg,
            onSecondaryContainer = MatrixText,
            tertiary = MatrixDim,
            onTertiary = Color.Black,
            tertiaryContainer = MatrixButtonBg,
            onTertiaryContainer = MatrixText,
            background = themeConfig.background,
            onBackground = themeConfig.text,
            surface = themeConfig.surface,
            onSurface = themeConfig.text,
            surfaceVariant = themeConfig.incomingBubble,
            onSurfaceVariant = MatrixDim,
            surfaceTint = Color.Transparent,
            inverseSurface = MatrixText,
            inverseOnSurface = Color.Black,
            error = MatrixAlert,
            onError = Color.Black,
            errorContainer = Color(0xFF2A0F0A),
            onErrorContainer = MatrixAlert,
            outline = MatrixBorder,
            outlineVariant = Color(0xFF0F2E19),
            scrim = Color(0xCC000000),
            surfaceBright = Color(0xFF0A2A15),
            surfaceContainer = themeConfig.surface,
            surfaceContainerHigh = Color(0xFF062010),
            surfaceContainerHighest = Color(0xFF0A2A15),
            surfaceContainerLow = themeConfig.surface,
            surfaceContainerLowest = Color.Black,
            surfaceDim = Color(0xFF010A05),
          )
        } else {
          colorScheme
        },
        typography = typography,
      ) {
        // Content goes inside MaterialTheme so both the rain and the content see the chosen scheme
        // and typography.
        BridgeThemeContent(isMatrix, content)
      }
    }
}

/**
 * The Matrix background is translucent black, so the digital rain is drawn behind the content;
 * the other themes show the content alone.
 */
@Composable
private fun BridgeThemeContent(isMatrix: Boolean, content: @Composable () -> Unit) {
    // Non-Matrix themes skip the Box, adding no layout wrapper around the content.
    if (!isMatrix) {
        content()
        return
    }
    // A Box draws its children in order, so the rain comes first and sits underneath the content.
    Box(Modifier.fillMaxSize()) {
        MatrixRain(Modifier.fillMaxSize())
        content()
    }
}

/**
 * In Matrix mode the passed colour is only compared with the accent: the accent (the default)
 * gives the dark green container with MatrixGreen text, and any other colour, for example
 * theme.danger, gives a dark red container with MatrixAlert text. Other modes use the given colour
 * as the container with white text.
 */
@Composable
fun bridgeButtonColors(theme: ColorThemeConfig, containerColor: Color = theme.accent): ButtonColors =
    if (theme.isMatrixMode()) {
        ButtonDefaults.buttonColors(
            containerColor = if (containerColor == theme.accent) MatrixButtonBg else Color(0xFF2A0F0A),
            contentColor = if (containerColor == theme.accent) MatrixGreen else MatrixAlert,
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = Color.White,
        )
    }

/**
 * Matrix mode ignores alert and sets both checked and unchecked colours. Otherwise a checked
 * switch shows a white thumb on the accent track; alert also sets a white unchecked thumb on a
 * track of the text colour at 25% alpha, while the plain branch leaves unchecked colours to the
 * Material defaults.
 */
@Composable
fun bridgeSwitchColors(theme: ColorThemeConfig, alert: Boolean = false): SwitchColors =
    if (theme.mode == ThemeMode.MATRIX) {
        androidx.compose.material3.SwitchDefaults.colors(
            checkedThumbColor = MatrixGreen,
            checkedTrackColor = MatrixButtonBg,
            checkedBorderColor = MatrixGreen,
            uncheckedThumbColor = MatrixGreen.copy(alpha = 0.45f),
            uncheckedTrackColor = Color(0xFF021408),
            uncheckedBorderColor = MatrixGreen.copy(alpha = 0.35f),
        )
    } else if (alert) {
        androidx.compose.material3.SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = theme.accent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = theme.text.copy(alpha = 0.25f),
        )
    } else {
        androidx.compose.material3.SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = theme.accent,
        )
    }
