/*
 * A wrapped message key; isPreKey marks a session-starting Signal message.
 */
package im.bridge.crypto.omemo

data class OmemoEncryptedKey(
    val data: ByteArray,
    val isPreKey: Boolean,
)
