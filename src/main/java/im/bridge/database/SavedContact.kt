package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * A saved contact entry.
 */
@Serializable
data class SavedContact(
    val jid: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val addedAt: Long = 0
)
