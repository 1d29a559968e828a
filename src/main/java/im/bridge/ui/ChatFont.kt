package im.bridge.ui

/// Шрифт переписки: системный, Inter или Source Serif (с засечками).
enum class ChatFont(val title: String) {
    /**
     * The constant name is what gets stored, so renaming one resets saved choices to SYSTEM.
     */
    SYSTEM("Системный"),
    INTER("Inter"),
    SERIF("С засечками"),
}
