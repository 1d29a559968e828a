/*
 * Declares how shared code shows message and call notifications and cancels them by id.
 */
package im.bridge.platform

interface PlatformNotificationManager {
    /** Показывает уведомление о новом сообщении. */
    fun showMessageNotification(id: Int, title: String, body: String, conversationId: String? = null)
    fun showCallNotification(id: Int, callerName: String, isVideo: Boolean)
    fun cancelNotification(id: Int)
}
