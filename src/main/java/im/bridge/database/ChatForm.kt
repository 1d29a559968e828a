/*
 * Serializable chat form model where only answerVar is required; other properties default to empty
 * or false.
 */
package im.bridge.database

import kotlinx.serialization.Serializable

@Serializable
data class ChatForm(
    val answerVar: String,
    val hidden: List<FormField> = emptyList(),
    val title: String = "",
    val allowOther: Boolean = false,
)
