package im.bridge.crypto.omemo

import im.bridge.BridgeLog
import im.bridge.currentTimeMillis
import im.bridge.network.xmpp.XmppXmlCodec
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun aesGcmUrl(httpsUrl: String, fragment: String): String {
    val stripped = httpsUrl.substringAfter("://").substringBefore('#')
    return "aesgcm://$stripped#$fragment"
}

fun aesGcmDownloadUrl(aesgcmUrl: String): String =
    "https://" + aesgcmUrl.removePrefix("aesgcm://").substringBefore('#')

/**
 * OMEMO (`eu.siacs.conversations.axolotl`) on top of [OmemoBackend]: publishes our own
 * bundle and device list, tracks contacts' device lists and sessions, and builds /
 * reads `<encrypted>` elements.
 */
class OmemoService(
    val backend: OmemoBackend,
    val accountJid: String,
    iq: OmemoIqSender,
) {
    /** Replaced via [updateIqSender]. */
    @Volatile private var iq: OmemoIqSender = iq
    fun updateIqSender(newIq: OmemoIqSender) { iq = newIq }

    /** Invoked with (contactJid, deviceId) when a known device's identity-key
     *  fingerprint changes. */
    var onKeyChanged: ((String, Int) -> Unit)? = null

    /**
     * With SupervisorJob, one failed background launch does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * This serialises session building and rebuilding across all callers.
     */
    private val sessionMutex = Mutex()

    /** contactJid -> cached device ids + when fetched (see [DEVICE_CACHE_MS]). */
    private data class CachedDevices(val ids: Set<Int>, val fetchedAt: Long)
    private val deviceCache = mutableMapOf<String, CachedDevices>()

    /** contactJid -> public identity-key fingerprint per device id, for the UI. */
    private val _devices = MutableStateFlow<Map<String, List<OmemoDeviceInfo>>>(emptyMap())
    val devices: StateFlow<Map<String, List<OmemoDeviceInfo>>> = _devices.asStateFlow()

    /** Per-peer timestamp of the last OMEMO self-heal, used to rate-limit
     *  [selfHealAndBuildKeyTransport]. */
    private val lastSelfHealAt = mutableMapOf<String, Long>()

    /** Call once the stream is usable: publish our bundle (unless PEP already holds a
     *  matching one) and make sure our device is in our device list. */
    fun onConnected() {
        scope.launch {
            try {
                // 1. Publish the bundle only if PEP lacks it, it differs, or a republish is pending.
                val existing = fetchBundle(accountJid, backend.deviceId)
                val bundle = backend.bundle()
                if (existing != null &&
                    existing.identityKey == bundle.identityKey &&
                    existing.signedPreKeyPublic == bundle.signedPreKeyPublic &&
                    existing.preKeys.isNotEmpty() &&
                    !backend.takeRepublishNeeded()
                ) {
                    BridgeLog.i(
                        TAG,
                        "Own bundle already present and matches local keys in PEP for device ${backend.deviceId}"
                    )
                } else {
                    BridgeLog.i(
                        TAG,
                        "Own bundle in PEP missing, outdated, or republish required for device ${backend.deviceId}, publishing..."
                    )
                    publishBundle()
                }
                // 2. Add our own device to the device list if it isn't there yet.
                publishOwnDeviceInList()
            } catch (e: Exception) {
                BridgeLog.e(TAG, "OMEMO announce failed: ${e.message}")
            }
        }
    }

    private suspend fun publishOwnDeviceInList(forcePublish: Boolean = false) {
        // Fresh fetch, so the published list keeps the other devices currently on the server.
        val have = fetchDeviceIds(accountJid, true)
        // forcePublish republishes even when our id is already listed; self-heal uses this.
        if (!forcePublish && have != null && backend.deviceId in have) {
            BridgeLog.i(TAG, "Own device ${backend.deviceId} already in device list (${have.size} devices)")
            return // already listed
        }
        // Union of the fetched list and our own device.
        val merged = (have ?: emptySet()) + backend.deviceId
        val itemXml =
            "<list xmlns='$NS'>${merged.joinToString("") { "<device id='$it'/>" }}</list>"
        val ok = publish(DEVICE_LIST_NODE, itemXml)
        BridgeLog.i(TAG, "Published device list ${merged.joinToString()} -> $ok")
        // The cache is updated only after a successful publish, so a failed publish leaves the old
        // cached list in place.
        if (ok) deviceCache[accountJid] = CachedDevices(merged, currentTimeMillis())
    }

    private suspend fun publishBundle() {
        val b = backend.bundle()
        val pre = b.preKeys.joinToString("") {
            "<preKeyPublic id='${it.first}' preKeyId='${it.first}'>${it.second}</preKeyPublic>"
        }
        val itemXml =
            "<bundle xmlns='$NS'>" +
                "<signedPreKeyPublic id='${b.signedPreKeyId}' signedPreKeyId='${b.signedPreKeyId}'>" +
                "${b.signedPreKeyPublic}</signedPreKeyPublic>" +
                "<signedPreKeySignature>${b.signedPreKeySignature}</signedPreKeySignature>" +
                "<identityKey>${b.identityKey}</identityKey>" +
                "<prekeys>$pre</prekeys>" +
                "</bundle>"
        val ok = publish(BUNDLE_NODE_PREFIX + backend.deviceId, itemXml)
        BridgeLog.i(TAG, "Published bundle for device ${backend.deviceId} (${b.preKeys.size} prekeys) -> $ok")
    }

    /** Publish to a PEP node as open/persistent:
     *  1) publish with publish-options; if that fails
     *  2) explicitly create the node with node_config (on error, configure it as owner);
     *  3) publish again without options. */
    private suspend fun publish(node: String, itemXml: String): Boolean {
        val opts = "<publish-options><x xmlns='jabber:x:data' type='submit'>" +
            "<field var='FORM_TYPE' type='hidden'><value>http://jabber.org/protocol/pubsub#publish-options</value></field>" +
            "<field var='pubsub#access_model'><value>open</value></field>" +
            "<field var='pubsub#persist_items'><value>true</value></field>" +
            "<field var='pubsub#max_items'><value>max</value></field>" +
            "</x></publish-options>"
        // A null reply (no answer) counts as a failure here, the same as an error reply, and falls
        // through to explicit node creation.
        if (iq.sendIq(buildPublish(node, itemXml, opts))?.isError() == false) return true

        // Create the node explicitly as open/persistent.
        BridgeLog.w(TAG, "Publish to $node with publish-options failed, creating/configuring node explicitly...")
        val cfg = "<x xmlns='jabber:x:data' type='submit'>" +
            "<field var='FORM_TYPE' type='hidden'><value>http://jabber.org/protocol/pubsub#node_config</value></field>" +
            "<field var='pubsub#access_model'><value>open</value></field>" +
            "<field var='pubsub#persist_items'><value>true</value></field>" +
            "<field var='pubsub#max_items'><value>max</value></field></x>"
        // The millisecond time plus a random 100..999 suffix keeps iq ids distinct for replies to
        // be matched.
        val createId = "omemo_create_${currentTimeMillis()}_${(100..999).random()}"
        val createXml = "<iq type='set' id='$createId'><pubsub xmlns='$PUBSUB'>" +
            "<create node='$node'/><configure>$cfg</configure></pubsub></iq>"
        val createRes = iq.sendIq(createId to createXml)
        // Only an explicit error reply triggers the owner configure. With no reply, the final
        // publish is attempted directly.
        if (createRes?.isError() == true) {
            // Create failed (the node may already exist): configure it as owner instead.
            val cfgId = "omemo_owner_${currentTimeMillis()}_${(100..999).random()}"
            val cfgXml =
                "<iq type='set' id='$cfgId'><pubsub xmlns='http://jabber.org/protocol/pubsub#owner'>" +
                "<configure node='$node'>$cfg</configure></pubsub></iq>"
            iq.sendIq(cfgId to cfgXml) // best-effort; result ignored
        }

        // Final publish without publish-options.
        val finalRes = iq.sendIq(buildPublish(node, itemXml, ""))
        // Success is decided by this final publish alone; the create and configure results do not
        // matter.
        return finalRes != null && !finalRes.isError()
    }

    private fun buildPublish(node: String, itemXml: String, opts: String): Pair<String, String> {
        val id = "omemo_pub_${currentTimeMillis()}_${(100..999).random()}"
        val xml =
            "<iq type='set' id='$id'>" +
                "<pubsub xmlns='$PUBSUB'>" +
                "<publish node='$node'><item id='current'>$itemXml</item></publish>$opts" +
                "</pubsub></iq>"
        return id to xml
    }

    /**
     * A contact's published OMEMO device ids, fetched from their `devicelist` PEP
     * node and cached for [DEVICE_CACHE_MS] (unless [force]). Our own JID is queried
     * without a `to` attribute. Returns:
     *  • the parsed set on success (cached when non-empty, otherwise dropped from the cache);
     *  • the previously cached ids, or an empty set, on an error reply (not cached);
     *  • the previously cached ids, or null, when no reply arrived.
     */
    suspend fun fetchDeviceIds(jid: String, force: Boolean = false): Set<Int>? {
        val bare = jid.substringBefore("/").lowercase()
        val cached = deviceCache[bare]
        // Entries are keyed by the lowercased bare JID and reused for 30 s unless force is set.
        if (!force && cached != null && currentTimeMillis() - cached.fetchedAt < DEVICE_CACHE_MS) {
            return cached.ids
        }
        val id = "omemo_dl_${currentTimeMillis()}_${(100..999).random()}"
        // Our own JID is queried without a `to` attribute. This happens only when the lowercased
        // bare JID equals accountJid exactly.
        val toAttr = if (bare == accountJid) "" else " to='$bare'"
        val xml = "<iq type='get'$toAttr id='$id'>" +
            "<pubsub xmlns='$PUBSUB'>" +
            "<items node='$DEVICE_LIST_NODE'/>" +
            "</pubsub>" +
            "</iq>"

        val returned = iq.sendIq(id to xml)

        return when {
            returned == null -> cached?.ids // no reply: fall back to whatever is cached
            returned.isError() -> {
                BridgeLog.w(TAG, "Device list fetch for $bare failed (error iq), not cached")
                cached?.ids ?: emptySet()
            }
            else -> parseDeviceList(returned).also {
                // An empty parsed list removes the entry, so the next call fetches again instead
                // of reusing "no devices".
                if (it.isNotEmpty()) deviceCache[bare] = CachedDevices(it, currentTimeMillis())
                else deviceCache.remove(bare)
            }
        }
    }

    /** Fetch a peer's [OmemoBundle] from their per-device bundle PEP node. */
    private suspend fun fetchBundle(jid: String, deviceId: Int): OmemoBundle? {
        val id = "omemo_b_${currentTimeMillis()}_${(100..999).random()}"
        val toAttr = if (jid == accountJid) "" else " to='$jid'"
        val xml = "<iq type='get'$toAttr id='$id'>" +
            "<pubsub xmlns='$PUBSUB'>" +
            "<items node='$BUNDLE_NODE_PREFIX$deviceId' max_items='1'/>" +
            "</pubsub>" +
            "</iq>"
        val returned = iq.sendIq(id to xml)
        if (returned == null || returned.isError()) {
            return null
        }
        return parseBundle(returned)
    }

    /** Ensure a session with each device id, building from the peer's bundle on first
     *  contact. Returns the ids we can actually encrypt for. Serialised. */
    private suspend fun ensureSessions(jid: String, deviceIds: Set<Int>): List<Int> = sessionMutex.withLock {
        val usable = mutableListOf<Int>()
        for (did in deviceIds) {
            // Our own sending device is skipped; a message is never encrypted to itself.
            if (jid == accountJid && did == backend.deviceId) {
                continue
            }
            // Existing sessions are reused without fetching a bundle.
            if (!backend.hasSession(jid, did)) {
                val bundle = fetchBundle(jid, did)
                if (bundle == null ||
                    !backend.buildSession(jid, did, bundle)) {
                    BridgeLog.w(
                        TAG,
                        "No session with $jid:$did (bundle ${if (bundle == null) "missing" else "rejected"})"
                    )
                    continue
                }
                BridgeLog.i(TAG, "Built OMEMO session with $jid:$did")
            }
            usable.add(did)
        }
        // Refresh the device info shown in the UI.
        refreshDeviceInfo(jid, deviceIds)
        usable
    }

    /** Snapshot each device's identity-key fingerprint for the UI. Our own account is
     *  skipped. */
    private fun refreshDeviceInfo(jid: String, deviceIds: Set<Int>) {
        if (jid == accountJid) {
            return
        }
        val old = _devices.value[jid]
        val infos = deviceIds.sorted().map {
            OmemoDeviceInfo(it, backend.identityFingerprint(jid, it))
        }
        // A known device whose identity-key fingerprint changed → warn and notify.
        if (old != null) {
            for (i in infos) {
                val prev = old.firstOrNull { it.deviceId == i.deviceId }?.fingerprint
                // A change is reported only when both the old and the new fingerprint are
                // non-blank, so a first-seen device does not trigger it.
                if (!prev.isNullOrBlank() && !i.fingerprint.isNullOrBlank() && prev != i.fingerprint) {
                    BridgeLog.w(
                        TAG,
                        "OMEMO KEY CHANGE detected for $jid device ${i.deviceId}: ${prev.take(8)}… → ${i.fingerprint.take(8)}…"
                    )
                    onKeyChanged?.invoke(jid, i.deviceId)
                }
            }
        }
        // This replaces the whole list for jid, so devices missing from deviceIds drop out of the
        // UI.
        _devices.value = _devices.value + (jid to infos)
    }

    /** Re-fetch a contact's device list (bypassing the cache) and build missing sessions
     *  in the background. */
    fun refreshContact(jid: String) { scope.launch {
        val bare = jid.substringBefore("/").lowercase()
        // null means the list could not be learned, so no sessions are attempted.
        val ids = fetchDeviceIds(bare, force = true) ?: return@launch
        ensureSessions(bare, ids)
    } }

    /** A PEP `devicelist` push arrived for [bareJid]: refresh its cached device set and
     *  (re)build missing sessions in the background. */
    fun onDevicelistUpdate(bareJid: String, xml: String) {
        val bare = bareJid.substringBefore("/").lowercase()
        val ids = parseDeviceList(xml)
        // An empty push drops the cached entry rather than caching an empty set.
        if (ids.isNotEmpty()) {
            deviceCache[bare] = CachedDevices(ids, currentTimeMillis())
            BridgeLog.i(TAG, "Updated device list from PEP event for $bare: ${ids.size} devices")
            scope.launch { ensureSessions(bare, ids) }  // build sessions proactively
        } else {
            deviceCache.remove(bare)
        }
    }

    /** Build an `<encrypted>` element for [toJid], or Failed if impossible. */
    suspend fun encrypt(toJid: String, plaintext: String): EncryptResult {
        val bare = toJid.substringBefore("/").lowercase()

        // The contact's device list; null means it could not be learned at all.
        val theirDevices = fetchDeviceIds(bare)
            ?: return EncryptResult.Failed("не удалось получить список устройств собеседника")
        // null (no reply and nothing cached) gives Failed. An empty set gives NotSupported, which
        // also happens on an error reply when nothing was cached.
        if (theirDevices.isEmpty()) return EncryptResult.NotSupported
        val theirIds = ensureSessions(bare, theirDevices)
        if (theirIds.isEmpty()) {
            return EncryptResult.Failed("нет ни одной сессии OMEMO с собеседником")
        }

        // Also wrap the key for our own other devices.
        val ownDevices = fetchDeviceIds(accountJid) ?: emptySet()
        val ownIds = ensureSessions(accountJid, ownDevices)

        // 16-byte content key and 12-byte GCM IV.
        val key = backend.randomBytes(16)
        val iv = backend.randomBytes(12)
        val sealed = backend.aesGcmEncrypt(key, iv, plaintext.encodeToByteArray())
        // aesGcmEncrypt returns ciphertext followed by a 16-byte tag, so the tag is split off
        // here. For a 5-byte plaintext, sealed is 21 bytes: ciphertext is bytes 0..4 and the tag
        // is bytes 5..20.
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val tag = sealed.copyOfRange(sealed.size - 16, sealed.size)
        // The wrapped key material is the 16-byte key plus the 16-byte tag, 32 bytes in all.
        // decrypt relies on this layout to split it back apart.
        val keyMaterial = key + tag

        val keys = StringBuilder()
        var anyPeerKey = 0
        for (did in theirIds) {
            val enc = backend.encryptKey(bare, did, keyMaterial) ?: continue
            keys.append(keyElement(did, enc)); anyPeerKey++
        }
        for (did in ownIds) {
            val enc = backend.encryptKey(accountJid, did, keyMaterial) ?: continue
            keys.append(keyElement(did, enc))
        }
        // Only peer keys are required. Failures for our own devices are skipped silently.
        if (anyPeerKey == 0) return EncryptResult.Failed("не удалось зашифровать ключ ни для одного устройства собеседника")

        val element =
            "<encrypted xmlns='$NS'>" +
                "<header sid='${backend.deviceId}'>$keys<iv>${Base64.encode(iv)}</iv></header>" +
                "<payload>${Base64.encode(ciphertext)}</payload>" +
                "</encrypted>"

        return EncryptResult.Encrypted(element)
    }

    /** Build one shared `<encrypted>` element for a group: the payload is encrypted once
     *  and the content key is wrapped to every device of every [members] JID (our own JID
     *  excluded) plus our own other devices. Fails if any member has no device list, no
     *  OMEMO, no usable session, or no key could be wrapped for them. */
    suspend fun encryptGroup(members: Collection<String>, plaintext: String): EncryptResult {
        val ownBare = accountJid.substringBefore("/").lowercase()
        // Resources are dropped, and entries are trimmed, lowercased and deduplicated, so one
        // member listed twice is fetched once.
        val recipients = members.map { it.substringBefore("/").trim().lowercase() }
            .filter { it.isNotBlank() && it != ownBare }.distinct()
        if (recipients.isEmpty()) return EncryptResult.Failed("в группе нет других участников")

        val peers = LinkedHashMap<String, List<Int>>()
        // The first member lacking a device list, OMEMO or a session aborts the whole group send.
        for (bare in recipients) {
            val ids = fetchDeviceIds(bare) ?: return EncryptResult.Failed("не удалось получить устройства $bare")
            if (ids.isEmpty()) return EncryptResult.Failed("у $bare нет OMEMO")
            val usable = ensureSessions(bare, ids)
            if (usable.isEmpty()) return EncryptResult.Failed("нет сессии OMEMO с $bare")
            peers[bare] = usable
        }
        val ownDevices = fetchDeviceIds(accountJid) ?: emptySet()
        val ownIds = ensureSessions(accountJid, ownDevices)

        val contentKey = backend.randomBytes(16)
        val iv = backend.randomBytes(12)
        val sealed = backend.aesGcmEncrypt(contentKey, iv, plaintext.encodeToByteArray())
        val ciphertext = sealed.copyOfRange(0, sealed.size - 16)
        val keyMaterial = contentKey + sealed.copyOfRange(sealed.size - 16, sealed.size)

        val keys = StringBuilder()
        for ((bare, ids) in peers) {
            var anyForMember = 0
            for (did in ids) {
                val enc = backend.encryptKey(bare, did, keyMaterial) ?: continue
                keys.append(keyElement(did, enc)); anyForMember++
            }
            // Every member must end up with at least one wrapped key, otherwise no element is
            // produced.
            if (anyForMember == 0) return EncryptResult.Failed("не удалось зашифровать ключ для $bare")
        }
        for (did in ownIds) {
            val enc = backend.encryptKey(accountJid, did, keyMaterial) ?: continue
            keys.append(keyElement(did, enc))
        }

        val element =
            "<encrypted xmlns='$NS'>" +
                "<header sid='${backend.deviceId}'>$keys<iv>${Base64.encode(iv)}</iv></header>" +
                "<payload>${Base64.encode(ciphertext)}</payload>" +
                "</encrypted>"
        return EncryptResult.Encrypted(element)
    }

    private fun keyElement(did: Int, enc: OmemoEncryptedKey) =
        "<key rid='$did'${if (enc.isPreKey) " prekey='true'" else ""}>${Base64.encode(enc.data)}</key>"

    /** True if [xml] is an OMEMO-encrypted `message`. */
    fun isOmemoMessage(xml: String) = xml.contains("<encrypted") && xml.contains(NS)

    sealed class DecryptResult {
        /** A decrypted message body. */
        data class Message(val body: String) : DecryptResult()

        /** A stanza without `<payload>` (key transport only); nothing to show. */
        object KeyTransport : DecryptResult()

        /**
         * OMEMO decrypt failed. [sid] is the stanza's sending-device id when known,
         * [missingOwnKey] flags stanzas carrying no key for our device, and
         * [sessionMismatch] means our key was present but could not be decrypted, so the
         * session with [sid] was deleted.
         */
        data class Failed(
            val reason: String,
            val sid: Int? = null,
            val missingOwnKey: Boolean = false,
            val sessionMismatch: Boolean = false,
        ) : DecryptResult()
    }

    sealed class EncryptResult {
        /** The `<encrypted>` element to attach to the message. */
        data class Encrypted(val element: String) : EncryptResult()

        data class Failed(val reason: String) : EncryptResult()

        /** The recipient publishes no OMEMO devices. */
        object NotSupported : EncryptResult()
    }

    fun decrypt(xml: String, fromJid: String): DecryptResult {
        val peer = fromJid.substringBefore("/").lowercase()

        // The match is non-greedy, so only the first encrypted element in the stanza is used.
        val element = Regex("<encrypted[\\s\\S]*?</encrypted>").find(xml)?.value
            ?: return DecryptResult.Failed("нет элемента encrypted")

        // Which of the sender's devices encrypted this; correlate with the device list.
        val sid = Regex("<header[^>]*\\ssid=['\"](\\d+)['\"]").find(element)
            ?.groupValues?.get(1)?.toIntOrNull()
            ?: return DecryptResult.Failed("нет sid в заголовке")

        val payload = XmppXmlCodec.extractTagContent(element, "payload")

        // Only key elements with plain text content match. The first one whose rid equals our
        // device id is used.
        val keyEl = Regex("<key\\s([^>]*)>([^<]+)</key>")
            .findAll(element)
            .firstOrNull {
                Regex("rid=['\"](\\d+)['\"]").find(it.groupValues[1])?.groupValues?.get(1)
                    ?.toIntOrNull() == backend.deviceId
            }
        if (keyEl == null) {
            // No key for this device: a payload-less key transport is ignored, otherwise it's a failure.
            if (payload == null) return DecryptResult.KeyTransport
            val announcedDevices = Regex("rid=['\"](\\d+)['\"]").findAll(element)
                .map { it.groupValues[1] }.joinToString()
            BridgeLog.w(
                TAG,
                "Header has NO key for device ${backend.deviceId} from $peer " +
                    "(available rids: [$announcedDevices])"
            )
            return DecryptResult.Failed(
                "нет ключа для device ${backend.deviceId}", sid = sid, missingOwnKey = true
            )
        }

        val isPrekey = Regex("prekey=['\"](true|1)['\"]").containsMatchIn(keyEl.groupValues[1])
        val iv = XmppXmlCodec.extractTagContent(element, "iv")
            ?: return DecryptResult.Failed("нет iv")
        // An exception from decryptKey is handled the same as a null result.
        val keyMaterial = try {
            backend.decryptKey(peer, sid, b64(keyEl.groupValues[2]), isPrekey)
        } catch (e: Exception) {
            BridgeLog.e(
                TAG,
                "decryptKey threw exception for device ${backend.deviceId} from " +
                    "$peer:$sid (prekey=$isPrekey): ${e.message}", e
            )
            null
        }
        if (keyMaterial == null) {
            // Our key was present but could not be decrypted: the session is broken.
            // Delete it so it can be rebuilt.
            BridgeLog.e(
                TAG,
                "Session mismatch for device ${backend.deviceId} with $peer sid=$sid " +
                    "— deleting broken session"
            )
            // The session is deleted before returning, even for a payload-less key transport.
            backend.deleteSession(peer, sid)
            if (payload == null) return DecryptResult.KeyTransport
            return DecryptResult.Failed("session mismatch", sid = sid, sessionMismatch = true)
        }
        // The backend may ask for our bundle to be republished after decrypting; do it in the background.
        if (backend.takeRepublishNeeded()) {
            scope.launch { publishBundle() }
        }

        // Learn a newly seen sending device for this contact so subsequent sends include it
        // (and show it in the devices list). If the cache is cold, fetch the list and add
        // this sid to it.
        val ids = deviceCache[peer]?.ids
        when {
            // On a cold cache, sid is added only to the UI list. The fetched list is cached by
            // fetchDeviceIds without it.
            ids == null -> scope.launch {
                val fetched = fetchDeviceIds(peer)
                if (fetched != null) refreshDeviceInfo(peer, fetched + sid)
            }
            // When sid is already known, nothing is updated.
            sid !in ids -> {
                val updated = ids + sid
                deviceCache[peer] = CachedDevices(updated, currentTimeMillis())
                scope.launch { refreshDeviceInfo(peer, updated) }
            }
        }

        if (payload == null) return DecryptResult.KeyTransport
        return try {
            val ciphertext = b64(payload)
            val ivBytes = b64(iv)
            // Key material of 32+ bytes is a 16-byte key followed by the GCM tag, which is
            // appended to the ciphertext; shorter material is used as the key as is.
            val material = if (keyMaterial.size >= 32) {
                keyMaterial.copyOfRange(0, 16) to ciphertext + keyMaterial.copyOfRange(16, keyMaterial.size)
            } else {
                keyMaterial to ciphertext
            }
            val pt = backend.aesGcmDecrypt(material.first, ivBytes, material.second)
                ?: return DecryptResult.Failed("неверный тег AES-GCM")
            DecryptResult.Message(pt.decodeToString())
        } catch (e: Exception) {
            DecryptResult.Failed("ошибка расшифровки: ${e.message}")
        }
    }

    /**
     * OMEMO self-heal after a failed decrypt:
     *  • [missingOwnKey] — re-publish our bundle and force our device into our device list;
     *  • [sessionMismatch] — delete the session with [failedSid] and rebuild it from the
     *    peer's PEP bundle.
     * Then re-fetches the peer's devices, ensures sessions, and returns a payload-less
     * `<encrypted>` key transport to send to the peer. Returns null if there is nothing to
     * do or healing failed. Rate-limited per peer.
     */
    suspend fun selfHealAndBuildKeyTransport(
        peerJid: String,
        failedSid: Int?,
        missingOwnKey: Boolean,
        sessionMismatch: Boolean,
    ): String? {
        val bare = peerJid.substringBefore("/").lowercase()
        return try {
            // Self-heal never targets our own account or a blank JID.
            if (bare.isBlank() || bare == accountJid) return null
            val now = currentTimeMillis()
            // At most one self-heal per peer every 30 s.
            if (now - (lastSelfHealAt[bare] ?: 0L) < 30_000L) return null
            lastSelfHealAt[bare] = now

            if (missingOwnKey) {
                BridgeLog.i(
                    TAG,
                    "OMEMO self-heal ($bare): re-publishing own bundle & device list for ${backend.deviceId}"
                )
                publishBundle()
                publishOwnDeviceInList(forcePublish = true)
            }

            // sessionMismatch: drop the broken session and rebuild it from the peer's current bundle.
            if (sessionMismatch && failedSid != null && failedSid > 0) {
                BridgeLog.i(
                    TAG,
                    "OMEMO self-heal ($bare:$failedSid): rebuilding broken session from PEP bundle"
                )
                // This runs under sessionMutex so ensureSessions cannot build or use the session
                // while it is half replaced. The buildSession result is ignored; ensureSessions
                // below retries if there is still no session.
                sessionMutex.withLock {
                    backend.deleteSession(bare, failedSid)
                    fetchBundle(bare, failedSid)?.let { backend.buildSession(bare, failedSid, it) }
                }
            }

            val fetched = fetchDeviceIds(bare, force = true)
            // failedSid is included even when the fresh device list does not contain it, so the
            // device that failed still gets a key.
            val target = (fetched ?: emptySet()) +
                (if (failedSid != null && failedSid > 0) setOf(failedSid) else emptySet())
            if (target.isEmpty()) return null
            val usable = ensureSessions(bare, target)
            if (usable.isEmpty()) return null

            // Key transport: a random 32-byte key wrapped for each device, no payload.
            val seed = backend.randomBytes(32)
            val iv = backend.randomBytes(12)
            val keys = StringBuilder()
            var anyKey = 0
            for (did in usable) {
                val enc = backend.encryptKey(bare, did, seed) ?: continue
                keys.append(keyElement(did, enc)); anyKey++
            }
            if (anyKey == 0) return null
            "<encrypted xmlns='$NS'>" +
                "<header sid='${backend.deviceId}'>$keys<iv>${Base64.encode(iv)}</iv></header>" +
                "</encrypted>"
        } catch (e: Exception) {
            BridgeLog.w(TAG, "OMEMO self-heal failed for $bare: ${e.message}")
            null
        }
    }

    /** Encrypt a file blob for an aesgcm:// upload. Returns (uploadBytes, keyHex): the
     *  AES-GCM ciphertext with its tag, and the 12-byte IV followed by the 32-byte key as
     *  hex for the URL fragment. */
    fun encryptFile(plain: ByteArray): Pair<ByteArray, String> {
        val iv = backend.randomBytes(12)
        val key = backend.randomBytes(32)
        val combined = backend.aesGcmEncrypt(key, iv, plain) // ciphertext||tag
        // 12 + 32 = 44 bytes, which is 88 hex characters. decryptFile reads this as the 44-byte
        // case.
        return Pair(combined, (iv + key).toHex())
    }

    /** Decrypt an aesgcm:// download. The URL fragment is the hex of iv||key. */
    fun decryptFile(data: ByteArray, aesgcmUrl: String): ByteArray? {
        val keyHex = aesgcmUrl.substringAfter('#', "").lowercase()
        // 56 hex characters is 28 bytes, the smallest accepted layout. An odd length cannot be
        // split into byte pairs.
        if (keyHex.length % 2 != 0 || keyHex.length < 56) return null
        // A non-hex character makes toInt(16) throw rather than return null.
        val material = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Material is IV followed by key. 28 bytes is a 12-byte IV plus a 16-byte key, 44 is a
        // 12-byte IV plus a 32-byte key (what encryptFile produces), and 48 is a 16-byte IV plus a
        // 32-byte key. Any other size is rejected.
        val ivLen = when (material.size) { 28, 44 -> 12; 48 -> 16; else -> return null } // 12-byte or 16-byte IV
        val iv = material.copyOfRange(0, ivLen)
        val key = material.copyOfRange(ivLen, material.size)
        return backend.aesGcmDecrypt(key, iv, data)
    }

    private fun ByteArray.toHex(): String =
        joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

    /**
     * Whitespace is removed first because base64 text inside XML may be wrapped across lines.
     */
    private fun b64(s: String): ByteArray = Base64.decode(s.filterNot { it.isWhitespace() })
    /**
     * Only the opening iq tag is inspected; the type attribute may appear anywhere inside it.
     */
    private fun String.isError(): Boolean = Regex("^<iq[^>]*type=['\"]error['\"]").containsMatchIn(trimStart())

    // ── Parsing helpers ───────────────────────────────────────────────────────

    private fun parseDeviceList(xml: String): Set<Int> {
        // Only the first list element is read. Ids of zero or below, and non-numeric ids, are
        // dropped, and duplicates collapse.
        val list = Regex("<list[^>]*>[\\s\\S]*?</list>").find(xml)?.value ?: return emptySet()
        return Regex("<device\\s[^>]*id=['\"](\\d+)['\"]")
            .findAll(list)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it > 0 }
            .toSet()
    }

    private fun parseBundle(xml: String): OmemoBundle? {
        // The signedPreKeyId attribute is preferred, with id as the fallback.
        val spk = Regex("<signedPreKeyPublic\\s[^>]*signedPreKeyId=['\"](\\d+)['\"][^>]*>([^<]+)</signedPreKeyPublic>")
            .find(xml) ?: Regex("<signedPreKeyPublic\\s[^>]*id=['\"](\\d+)['\"][^>]*>([^<]+)</signedPreKeyPublic>")
            .find(xml) ?: return null
        val spkSig = XmppXmlCodec.extractTagContent(xml, "signedPreKeySignature") ?: return null
        val identity = XmppXmlCodec.extractTagContent(xml, "identityKey") ?: return null
        // preKeyId is tried first, then id. With no prekeys at all, the bundle is rejected.
        val pre = Regex("<preKeyPublic\\s[^>]*preKeyId=['\"](\\d+)['\"][^>]*>([^<]+)</preKeyPublic>")
            .findAll(xml).mapNotNull { m ->
                m.groupValues[1].toIntOrNull()?.let { it to m.groupValues[2].trim() }
            }.toList()
            .ifEmpty {
                Regex("<preKeyPublic\\s[^>]*id=['\"](\\d+)['\"][^>]*>([^<]+)</preKeyPublic>")
                    .findAll(xml).mapNotNull { m ->
                        m.groupValues[1].toIntOrNull()?.let { it to m.groupValues[2].trim() }
                    }.toList()
            }
        if (pre.isEmpty()) return null
        return OmemoBundle(
            identityKey = identity.trim(),
            signedPreKeyId = spk.groupValues[1].toInt(),
            signedPreKeyPublic = spk.groupValues[2].trim(),
            signedPreKeySignature = spkSig.trim(),
            preKeys = pre,
        )
    }

    companion object {
        private const val TAG = "BridgeOmemo"
        const val NS = "eu.siacs.conversations.axolotl"
        const val DEVICE_LIST_NODE = "eu.siacs.conversations.axolotl.devicelist"
        const val BUNDLE_NODE_PREFIX = "eu.siacs.conversations.axolotl.bundles:"

        private const val PUBSUB = "http://jabber.org/protocol/pubsub"

        /** How long a fetched device list is reused from the cache. */
        private const val DEVICE_CACHE_MS = 30_000L

        const val FALLBACK_BODY = "Я отправил(а) вам сообщение, зашифрованное OMEMO, но ваше приложение его не поддерживает. I sent you an OMEMO encrypted message but your client doesn't seem to support that."
    }
}
