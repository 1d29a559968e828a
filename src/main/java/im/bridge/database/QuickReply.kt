package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * Quick Reply button
 */
@Serializable
data class QuickReply(
    val label: String,
    val value: String = label,
    val style: String = "default",
)
