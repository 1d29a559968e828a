/*
 * Appends a trimmed mention to the shared input text, adding spaces around it and skipping
 * mentions already present.
 */
package im.bridge.app

import androidx.compose.runtime.MutableState

internal class MentionCallback(
    private val inputText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(mention: String) {
        val jid = mention.trim()
        val current = inputText.value
        if (current.isBlank()) {
            inputText.value = "$jid "
        } else if (!current.contains(jid)) {
            inputText.value = buildString {
                append(current)
                if (!current.endsWith(" ")) append(" ")
                append(jid)
                append(" ")
            }
        }
    }
}
