/*
 * The public keys of one device as published to PEP, base64-encoded.
 */
package im.bridge.crypto.omemo

data class OmemoBundle(
    val identityKey: String,
    val signedPreKeyId: Int,
    val signedPreKeyPublic: String,
    val signedPreKeySignature: String,
    val preKeys: List<Pair<Int, String>>,
)
