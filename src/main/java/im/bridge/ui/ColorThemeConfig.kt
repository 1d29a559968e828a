/*
 * Holds one chat color theme as an immutable data class: three flags plus six colors, with
 * defaults equal to the WhatsAppLight preset. The companion offers named presets, and callers can
 * derive variants with copy. The mode, isOled and isDark flags are set by hand in each preset and
 * are never computed from the colors, so anyone building a new instance must keep them consistent.
 */
package im.bridge.ui

import androidx.compose.ui.graphics.Color

/**
 * Color theme configuration.
 */
data class ColorThemeConfig(
    // ── Meta ────────────────────────────────────────────
    val mode: ThemeMode = ThemeMode.SYSTEM,
    val isOled: Boolean = false,
    val isDark: Boolean = false,

    // ── Core colors ─────────────────────────────────────
    val background: Color = Color(0xFFFFFFFF),
    val surface: Color = Color(0xFFF0F2F5),
    val text: Color = Color(0xFF111B21),
    val accent: Color = Color(0xFF008069),
    val incomingBubble: Color = Color(0xFFFFFFFF),
    val outgoingBubble: Color = Color(0xFFE7FFDB),
) {
    companion object {
        /**
         * Pure black background (0xFF000000) with isOled true; surface and outgoing bubble match
         * WhatsAppDark, and only background, text, accent and incoming bubble differ.
         */
        val WhatsAppOled = ColorThemeConfig(
            mode = ThemeMode.NIGHT,
            isOled = true, isDark = true,
            background = Color(0xFF000000),
            surface = Color(0xFF111B21),
            text = Color(0xFFFFFFFF),
            accent = Color(0xFF25D366),
            incomingBubble = Color(0xFF182229),
            outgoingBubble = Color(0xFF005C4B),
        )
        val WhatsAppDark = ColorThemeConfig(
            mode = ThemeMode.NIGHT,
            isOled = false, isDark = true,
            background = Color(0xFF0B141A),
            surface = Color(0xFF111B21),
            text = Color(0xFFE9EDEF),
            accent = Color(0xFF00A884),
            incomingBubble = Color(0xFF202C33),
            outgoingBubble = Color(0xFF005C4B),
        )
        val WhatsAppLight = ColorThemeConfig(
            mode = ThemeMode.LIGHT,
            isOled = false, isDark = false,
            background = Color(0xFFFFFFFF),
            surface = Color(0xFFF0F2F5),
            text = Color(0xFF111B21),
            accent = Color(0xFF008069),
            incomingBubble = Color(0xFFFFFFFF),
            outgoingBubble = Color(0xFFE7FFDB),
        )
        /**
         * The background alpha is 0xB0 (176 of 255, about 69% opaque), so content drawn beneath
         * this theme's background stays partly visible.
         */
        val Matrix = ColorThemeConfig(
            mode = ThemeMode.MATRIX,
            isOled = true, isDark = true,
            background = Color(0xB0000000),
            surface = Color(0xFF03140A),
            text = MatrixText,
            accent = MatrixGreen,
            incomingBubble = Color(0xFF04210F),
            outgoingBubble = Color(0xFF0A3D1C),
        )
        val Beige = ColorThemeConfig(
            mode = ThemeMode.BEIGE,
            isOled = false, isDark = false,
            background = Color(0xFFFAF9F5),
            surface = Color(0xFFF0EEE6),
            text = Color(0xFF141413),
            accent = Color(0xFFC96442),
            incomingBubble = Color(0xFFF0EEE6),
            outgoingBubble = Color(0xFFF2DDD0),
        )

        /**
         * These are the same instances as the presets, not copies, so they compare equal to
         * WhatsAppDark and WhatsAppLight.
         */
        val DefaultNight = WhatsAppDark
        val DefaultLight = WhatsAppLight
    }
}
