/*
 * String key constants for three notification settings and one send-typing setting, gathered in
 * one object.
 */
package im.bridge.database

/**
 * Notification settings keys
 */
object NotificationPrefs {
    const val KEY_MESSAGES_ENABLED = "notif_messages_enabled"
    const val KEY_SHOW_PREVIEW = "notif_show_preview"
    const val KEY_SHOW_SENDER = "notif_show_sender"
    const val KEY_SEND_TYPING = "cfg_send_typing"
}
