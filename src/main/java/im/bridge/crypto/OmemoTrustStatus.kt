package im.bridge.crypto

import kotlinx.serialization.Serializable

/** Trust in a contact's OMEMO device: VERIFIED once its fingerprint was compared. */
@Serializable
enum class OmemoTrustStatus { VERIFIED, TRUSTED, UNTRUSTED }
