package im.bridge.ui

/**
 * A bot's interim progress line while it runs a tool or a task (it opens with ⏳); such lines are
 * stored in the chat but raise no notification.
 */
fun isToolProgressMessage(text: String): Boolean = text.trimStart().startsWith("⏳")
