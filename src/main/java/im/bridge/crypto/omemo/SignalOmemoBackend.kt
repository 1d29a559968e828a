/*
 * Implements the backend with libsignal and keeps all Signal state as base64 strings in JSON maps
 * in the settings storage, under keys prefixed with the account JID. Construction loads or creates
 * the device id and identity, then tops up the signed prekey and one-time prekeys. Generating keys
 * or consuming a prekey raises a flag that OmemoService reads and clears through
 * takeRepublishNeeded to decide when to publish the bundle again. The inner Store serves as
 * libsignal's protocol store and accepts every identity.
 */
package im.bridge.crypto.omemo

import im.bridge.BridgeLog
import im.bridge.database.PlatformSettingsStorage
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyIdException
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.IdentityKeyStore
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SessionRecord
import org.whispersystems.libsignal.state.SignalProtocolStore
import org.whispersystems.libsignal.state.SignedPreKeyRecord
import org.whispersystems.libsignal.util.KeyHelper

/**
 * Lowercases the bare JID before it becomes part of the storage prefix, so JIDs that differ only
 * in case or resource share one state. Any exception from the constructor is logged and becomes
 * null, which OmemoRuntime treats as no service.
 */
fun createOmemoBackend(storage: PlatformSettingsStorage, accountJid: String): OmemoBackend? =
    runCatching {
        SignalOmemoBackend(storage, accountJid.substringBefore("/").trim().lowercase())
    }.onFailure {
        BridgeLog.e("BridgeOmemo", "OMEMO backend init failed: ${it.message}", it)
    }.getOrNull()

/**
 * [OmemoBackend] backed by libsignal.
 *
 * All Signal state (identity, prekeys, sessions) is persisted through
 * [PlatformSettingsStorage], namespaced per account.
 *
 * Trust model: TOFU — a changed identity key for a known (jid, deviceId) is
 * logged and replaced; every identity is trusted.
 */
class SignalOmemoBackend(
    private val storage: PlatformSettingsStorage,
    private val account: String
) : OmemoBackend {

    // Storage key prefix for this account's OMEMO state.
    private val prefix = "omemo2_${account}_"
    private val json = Json { ignoreUnknownKeys = true }
    private val random = SecureRandom()

    // Must be declared before init, because property initialisers and init run in order and
    // ensureKeys reads through this store.
    private val store = Store()

    // Its initialiser runs before init, so a true set during construction survives and is reported
    // by the first takeRepublishNeeded.
    @Volatile
    private var republishNeeded = false

    override val deviceId: Int

    init {
        // The stored device id is reused only if it is positive and an identity exists; otherwise
        // identity, registration id and device id are all written anew and the bundle is marked
        // for publication.
        deviceId = storage.getInt(key("device_id"), 0)
            .takeIf { it > 0 && storage.getString(key("identity"), "").isNotEmpty() } ?: run {
            // Shifted up by one so that a draw of 0 does not produce the 0 the check above
            // rejects.
            val id = KeyHelper.getRandomSequence(2147483646) + 1
            val identity = KeyHelper.generateIdentityKeyPair()
            storage.putString(key("identity"), identity.serialize().b64())
            storage.putInt(key("registration_id"), KeyHelper.generateRegistrationId(false))
            storage.putInt(key("device_id"), id)
            BridgeLog.i(TAG, "Generated OMEMO identity for $account, device $id")
            republishNeeded = true
            id
        }
        // Runs after the identity is stored, because a newly generated signed prekey is signed
        // with it.
        ensureKeys()
    }

    private fun key(suffix: String) = "$prefix$suffix"

    // Tops up key material. With no signed prekey, one is generated with id 1. With fewer than
    // MIN_PREKEYS one-time prekeys, enough are generated from the stored next id to reach
    // NUM_PREKEYS. Example: 75 stored and a next id of 201 give ids 201 to 225, and 226 is saved.
    // Either case raises the republish flag.
    private fun ensureKeys() {
        val identity = store.getIdentityKeyPair()
        if (store.signedPreKeys().isEmpty()) {
            val spk = KeyHelper.generateSignedPreKey(identity, 1)
            store.storeSignedPreKey(spk.id, spk)
            republishNeeded = true
        }
        val prekeys = store.preKeys()
        if (prekeys.size < MIN_PREKEYS) {
            var nextId = storage.getInt(key("next_prekey_id"), 1)
            val fresh = KeyHelper.generatePreKeys(nextId, NUM_PREKEYS - prekeys.size)
            val merged = prekeys.toMutableMap()
            fresh.forEach { merged[it.id.toString()] = it.serialize().b64() }
            nextId += fresh.size
            storage.putInt(key("next_prekey_id"), nextId % 0xFFFFFE)
            storage.putString(key("prekeys"), json.encodeToString(MAP, merged))
            republishNeeded = true
        }
    }

    override fun ownFingerprint(): String = fingerprintOf(store.getIdentityKeyPair().publicKey)

    // Calls ensureKeys first, so first() finds a signed prekey and at least MIN_PREKEYS one-time
    // prekeys are listed. Stored prekey records are parsed so that only their public keys are
    // published, each with its numeric id.
    override fun bundle(): OmemoBundle {
        ensureKeys()
        val spk = store.signedPreKeys().first()
        return OmemoBundle(
            identityKey = store.getIdentityKeyPair().publicKey.serialize().b64(),
            signedPreKeyId = spk.id,
            signedPreKeyPublic = spk.keyPair.publicKey.serialize().b64(),
            signedPreKeySignature = spk.signature.b64(),
            preKeys = store.preKeys().map { (id, rec) ->
                id.toInt() to PreKeyRecord(rec.unb64()).keyPair.publicKey.serialize().b64()
            }
        )
    }

    // Refills prekeys first if consumption dropped them below MIN_PREKEYS, which may raise the
    // flag itself. It then returns the flag and resets it, so the same raise is not reported on
    // the next call.
    override fun takeRepublishNeeded(): Boolean {
        if (store.preKeys().size < MIN_PREKEYS) ensureKeys()
        val needed = republishNeeded
        republishNeeded = false
        return needed
    }

    // Lowercasing makes stored sessions and identities independent of JID case.
    private fun address(jid: String, deviceId: Int) =
        SignalProtocolAddress(jid.lowercase(), deviceId)

    override fun hasSession(jid: String, deviceId: Int): Boolean =
        store.containsSession(address(jid, deviceId))

    // Builds a session from one randomly picked one-time prekey, with registration id 0. An empty
    // prekey list makes nextInt throw. That, a malformed key, or anything SessionBuilder rejects
    // is logged and returned as false. On success the session and the peer identity are saved
    // through Store.
    override fun buildSession(jid: String, deviceId: Int, bundle: OmemoBundle): Boolean = try {
        // Build the session from a randomly chosen prekey of the bundle.
        val pick = bundle.preKeys[random.nextInt(bundle.preKeys.size)]
        val preKeyBundle = PreKeyBundle(
            0, deviceId, pick.first, Curve.decodePoint(pick.second.unb64(), 0),
            bundle.signedPreKeyId,
            Curve.decodePoint(bundle.signedPreKeyPublic.unb64(), 0),
            bundle.signedPreKeySignature.unb64(),
            org.whispersystems.libsignal.IdentityKey(bundle.identityKey.unb64(), 0)
        )
        SessionBuilder(store, address(jid, deviceId)).process(preKeyBundle)
        true
    } catch (e: Exception) {
        BridgeLog.w(TAG, "Session build failed for $jid:$deviceId: ${e.message}")
        false
    }

    // The key is flagged as a prekey message while libsignal still produces PreKeySignalMessages
    // on this session; OmemoService writes that flag as prekey='true'. Any failure returns null,
    // and the caller skips that device.
    override fun encryptKey(jid: String, deviceId: Int, keyMaterial: ByteArray): OmemoEncryptedKey? = try {
        val msg = SessionCipher(store, address(jid, deviceId)).encrypt(keyMaterial)
        OmemoEncryptedKey(msg.serialize(), msg.type == CiphertextMessage.PREKEY_TYPE)
    } catch (e: Exception) {
        BridgeLog.w(TAG, "Key encrypt failed for $jid:$deviceId: ${e.message}")
        null
    }

    // Parses data according to isPreKey and returns null instead of throwing. OmemoService treats
    // that null as a broken session.
    override fun decryptKey(jid: String, deviceId: Int, data: ByteArray, isPreKey: Boolean): ByteArray? = try {
        val cipher = SessionCipher(store, address(jid, deviceId))
        if (isPreKey) cipher.decrypt(PreKeySignalMessage(data))
        else cipher.decrypt(SignalMessage(data))
    } catch (e: Exception) {
        // A prekey message that fails against the stored session is retried
        // after dropping that session.
        var result: ByteArray? = null
        // A failed SignalMessage is final because it depends on the stored session. A prekey
        // message carries what libsignal needs to start a new session. The deleted session stays
        // deleted if the retry also fails.
        if (isPreKey) {
            try {
                val addr = address(jid, deviceId)
                store.deleteSession(addr)
                val cipher = SessionCipher(store, addr)
                result = cipher.decrypt(PreKeySignalMessage(data))
            } catch (e2: Exception) {
                BridgeLog.w(TAG, "PreKey retry decrypt failed for $jid:$deviceId: ${e2.javaClass.simpleName} ${e2.message}")
            }
        } else {
            BridgeLog.w(TAG, "Key decrypt failed for $jid:$deviceId (prekey=$isPreKey): ${e.javaClass.simpleName} ${e.message}")
        }
        result
    }

    // Only the session is removed; identity and prekeys stay. hasSession then turns false, and
    // OmemoService rebuilds the session from the peer's bundle.
    override fun deleteSession(jid: String, deviceId: Int) = store.deleteSession(address(jid, deviceId))

    // Null while Store holds no identity for this address.
    override fun identityFingerprint(jid: String, deviceId: Int): String? =
        store.getIdentity(address(jid, deviceId))?.let { fingerprintOf(it) }

    // Uses a 128-bit tag that the JCE cipher appends, so the output is 16 bytes longer than plain;
    // OmemoService splits those 16 bytes off. Errors such as a bad key length are thrown.
    override fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(plain)

    // Expects the tag at the end of the input; a tag mismatch or any other exception gives null.
    override fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipherWithTag: ByteArray): ByteArray? = try {
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(cipherWithTag)
    } catch (e: Exception) { null }

    override fun randomBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

    /** libsignal store persisted in the Bridge's settings storage. TOFU trust. */
    private inner class Store : SignalProtocolStore {
        /**
         * Each map is one JSON object stored under prefix + name. A missing or undecodable entry
         * reads as an empty map instead of throwing. Every operation below loads and rewrites a
         * whole map.
         */
        private fun loadMap(name: String): MutableMap<String, String> = try {
            storage.getString("$prefix$name", "").takeIf { it.isNotEmpty() }
                ?.let { json.decodeFromString(MAP, it).toMutableMap() } ?: mutableMapOf()
        } catch (e: Exception) { mutableMapOf() }

        private fun saveMap(name: String, map: Map<String, String>) =
            storage.putString("$prefix$name", json.encodeToString(MAP, map))

        /**
         * Addresses are keyed as "name|deviceId": name "peer" with device 7 gives "peer|7".
         * Readers split the key at the last '|'.
         */
        private fun key(a: SignalProtocolAddress) = "${a.name}|${a.deviceId}"

        fun preKeys() = loadMap("prekeys")

        fun signedPreKeys(): List<SignedPreKeyRecord> =
            loadMap("signed_prekeys").values.map { SignedPreKeyRecord(it.unb64()) }

        override fun getIdentity(address: SignalProtocolAddress): org.whispersystems.libsignal.IdentityKey? =
            loadMap("identities")[key(address)]?.let { org.whispersystems.libsignal.IdentityKey(it.unb64(), 0) }

        override fun getIdentityKeyPair(): IdentityKeyPair =
            IdentityKeyPair(storage.getString("${prefix}identity", "").unb64())

        override fun getLocalRegistrationId(): Int = storage.getInt("${prefix}registration_id", 0)

        /**
         * TOFU bookkeeping. The first key for an address is stored and returns false. A different
         * later key replaces it, is logged and returns true. A repeat of the same key writes
         * nothing. Storing A, A, then B returns false, false, true, and B is trusted from then on.
         */
        override fun saveIdentity(
            address: SignalProtocolAddress,
            identityKey: org.whispersystems.libsignal.IdentityKey
        ): Boolean {
            val map = loadMap("identities")
            val k = key(address)
            val enc = identityKey.serialize().b64()
            val changed = map[k] != null && map[k] != enc
            if (map[k] != enc) {
                map[k] = enc
                saveMap("identities", map)
                // TOFU: accept the new key, but log the change.
                if (changed) BridgeLog.w(TAG, "Identity key CHANGED for $k")
            }
            return changed
        }

        override fun isTrustedIdentity(
            address: SignalProtocolAddress,
            identityKey: org.whispersystems.libsignal.IdentityKey,
            direction: IdentityKeyStore.Direction
        ): Boolean = true // TOFU — see class note.

        /**
         * Unknown ids, such as a prekey already consumed, throw InvalidKeyIdException as libsignal
         * expects.
         */
        override fun loadPreKey(preKeyId: Int): PreKeyRecord =
            preKeys()[preKeyId.toString()]?.let { PreKeyRecord(it.unb64()) }
                ?: throw InvalidKeyIdException("No prekey $preKeyId")

        override fun storePreKey(preKeyId: Int, record: PreKeyRecord) {
            val map = loadMap("prekeys")
            map[preKeyId.toString()] = record.serialize().b64()
            saveMap("prekeys", map)
        }

        override fun containsPreKey(preKeyId: Int): Boolean =
            preKeys().containsKey(preKeyId.toString())

        override fun removePreKey(preKeyId: Int) {
            val map = loadMap("prekeys")
            // An absent id neither rewrites storage nor raises the flag.
            if (map.remove(preKeyId.toString()) != null) {
                saveMap("prekeys", map)
                republishNeeded = true // consumed — refill + republish later
            }
        }

        override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
            loadMap("signed_prekeys")[signedPreKeyId.toString()]?.let { SignedPreKeyRecord(it.unb64()) }
                ?: throw InvalidKeyIdException("No signed prekey $signedPreKeyId")

        override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = signedPreKeys()

        override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) {
            val map = loadMap("signed_prekeys")
            map[signedPreKeyId.toString()] = record.serialize().b64()
            saveMap("signed_prekeys", map)
        }

        override fun containsSignedPreKey(signedPreKeyId: Int): Boolean =
            loadMap("signed_prekeys").containsKey(signedPreKeyId.toString())

        override fun removeSignedPreKey(signedPreKeyId: Int) {
            val map = loadMap("signed_prekeys")
            map.remove(signedPreKeyId.toString())
            saveMap("signed_prekeys", map)
        }

        /**
         * Unknown addresses get an empty SessionRecord, as libsignal expects; containsSession is
         * what decides whether a session exists.
         */
        override fun loadSession(address: SignalProtocolAddress): SessionRecord =
            loadMap("sessions")[key(address)]?.let { SessionRecord(it.unb64()) } ?: SessionRecord()

        /**
         * Entries whose part after the last '|' is not an integer are dropped.
         */
        override fun getSubDeviceSessions(name: String): List<Int> =
            loadMap("sessions").keys
                .filter { it.substringBeforeLast("|") == name }
                .mapNotNull { it.substringAfterLast("|").toIntOrNull() }

        override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
            val map = loadMap("sessions")
            map[key(address)] = record.serialize().b64()
            saveMap("sessions", map)
        }

        override fun containsSession(address: SignalProtocolAddress): Boolean =
            loadMap("sessions").containsKey(key(address))

        override fun deleteSession(address: SignalProtocolAddress) {
            val map = loadMap("sessions")
            map.remove(key(address))
            saveMap("sessions", map)
        }

        override fun deleteAllSessions(name: String) {
            val map = loadMap("sessions")
            map.keys.removeAll { it.substringBeforeLast("|") == name }
            saveMap("sessions", map)
        }
    }

    private companion object {
        const val TAG = "BridgeOmemo"
        /**
         * ensureKeys runs a top-up once fewer than this many one-time prekeys remain.
         */
        const val MIN_PREKEYS = 80
        /**
         * The target count after a top-up, so a single top-up generates between 21 and 100 keys.
         */
        const val NUM_PREKEYS = 100
        val MAP = MapSerializer(String.serializer(), String.serializer())

        fun ByteArray.b64(): String = android.util.Base64.encodeToString(this, android.util.Base64.NO_WRAP)
        fun String.unb64(): ByteArray = android.util.Base64.decode(this, android.util.Base64.DEFAULT)

        /** Hex of the serialized public key, with the leading 0x05 type byte
         *  ("05") removed. */
        fun fingerprintOf(key: org.whispersystems.libsignal.IdentityKey): String =
            key.publicKey.serialize().joinToString("") { "%02x".format(it) }.removePrefix("05")
    }
}
