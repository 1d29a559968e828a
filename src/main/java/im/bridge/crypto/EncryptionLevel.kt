package im.bridge.crypto

/** How well a chat is protected, see [encryptionLevel]. */
enum class EncryptionLevel { UNAVAILABLE, ENCRYPTED, VERIFIED }
