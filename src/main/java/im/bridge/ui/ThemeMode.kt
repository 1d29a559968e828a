package im.bridge.ui

/** Переключатель темы UI: системная, светлая, тёмная, «Матрица» и бежевая. */
enum class ThemeMode(val title: String) {
    /**
     * Each title pairs a symbol, written as a Unicode escape, with the visible label.
     */
    SYSTEM("\uD83D\uDCF1 Системная"), LIGHT("\u2600\uFE0F Светлая"), NIGHT("\uD83C\uDF19 Тёмная"), MATRIX("\uD83D\uDFE9 Матрица"), BEIGE("\uD83D\uDFEB Бежевая")
}
