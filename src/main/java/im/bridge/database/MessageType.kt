package im.bridge.database

import kotlinx.serialization.Serializable

/**
 * Kind of a chat message. Stored by constant name inside serialized [ChatMessage]s.
 */
@Serializable
enum class MessageType { TEXT, IMAGE, FILE, VIDEO, AUDIO, CALL_LOG, SECURITY_NOTICE }
