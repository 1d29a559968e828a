package im.bridge.ui

/** Под-экраны настроек. */
enum class SettingsSubScreen { BYPASS, NOTIFICATIONS, STORAGE, ABOUT }
