package im.bridge.crypto

/** Summary of message encryption for one chat. */
data class ChatEncryptionStats(
    val total: Int,
    val encrypted: Int,
    val plainIncoming: Int,
    val plainOutgoing: Int
)
