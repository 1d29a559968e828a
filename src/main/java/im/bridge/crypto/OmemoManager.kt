/*
 * Turns the OMEMO service's per-contact device map into per-contact StateFlows of devices marked
 * VERIFIED or TRUSTED, and handles manual and QR-based fingerprint verification. getDevicesFlow
 * registers a flow, starts one background collector on the service's devices and asks for a
 * refresh. Each update then calls publish, which rebuilds the list only for contacts that already
 * have a flow. Verified fingerprints are kept per contact as a JSON string list in settings
 * storage: verifyDevice adds to it and publish reads it.
 */
package im.bridge.crypto

import im.bridge.BridgeLog
import im.bridge.crypto.omemo.OmemoRuntime
import im.bridge.database.PlatformSettingsStorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Фасад OMEMO: списки устройств контактов и их верификация.
 * Криптография делегируется OMEMO-слою [OmemoRuntime.service].
 */
class OmemoManager(private val storage: PlatformSettingsStorage? = null) {
    private val json = Json { ignoreUnknownKeys = true }
    // Written on the UI thread and read by the devices collector on a worker thread.
    private val _devicesByContact = java.util.concurrent.ConcurrentHashMap<String, MutableStateFlow<List<OmemoDevice>>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only once a service exists, so calls made before the service starts leave it false and a
     * later call retries.
     */
    private var watching = false

    fun getOrCreateOwnIdentity(userJid: String): OmemoOwnIdentity {
        val jid = userJid.substringBefore("/").trim().lowercase()
        // A service for another account is ignored, which yields device id 0 and an empty
        // fingerprint.
        val service = OmemoRuntime.service?.takeIf { it.accountJid == jid }

        return OmemoOwnIdentity(
            jid,
            service?.backend?.deviceId ?: 0,
            "",
            service?.backend?.ownFingerprint() ?: ""
        )
    }

    /**
     * Поток устройств контакта. Запускает (если ещё не запущено) наблюдение
     * за устройствами OMEMO-слоя и просит его обновить устройства этого контакта.
     */
    fun getDevicesFlow(contactJid: String): StateFlow<List<OmemoDevice>> {
        val jid = contactJid.substringBefore("/").trim().lowercase()
        // The flow must be in the map before publish runs, because publish skips contacts without
        // a flow.
        val flow = _devicesByContact.getOrPut(jid) { MutableStateFlow(emptyList()) }
        ensureWatching()
        OmemoRuntime.service?.refreshContact(jid)
        // Отразить уже известное состояние сразу (например, при повторном
        // открытии того же чата одна и та же StateFlow переиспользуется).
        publish(jid)
        return flow.asStateFlow()
    }

    private fun ensureWatching() {
        if (watching) return
        val service = OmemoRuntime.service ?: return
        watching = true
        scope.launch {
            // Each emission republishes every contact in the map, and publish drops those nobody
            // has asked for.
            service.devices.collect { all ->
                for (jid in all.keys) publish(jid)
            }
        }
    }

    private fun publish(jid: String) {
        val flow = _devicesByContact[jid] ?: return
        val service = OmemoRuntime.service ?: return
        // When the service has no entry for this contact, the flow keeps its previous value
        // instead of being cleared.
        val devices = service.devices.value[jid] ?: return
        val verified = loadVerified(jid)
        flow.value = devices.map { device ->
            val fp = device.fingerprint.orEmpty()
            OmemoDevice(
                device.deviceId,
                fp,
                if (fp.isNotEmpty() && fp in verified) OmemoTrustStatus.VERIFIED else OmemoTrustStatus.TRUSTED,
                if (fp.isEmpty()) "Устройство #${device.deviceId} — ключ ещё не получен" else "Устройство #${device.deviceId}"
            )
        }
    }

    /** True, если для [userJid] поднят свой OMEMO-сервис. */
    fun isOwnReady(userJid: String): Boolean {
        val jid = userJid.substringBefore("/").trim().lowercase()
        return OmemoRuntime.service?.takeIf { it.accountJid == jid } != null
    }

    /**
     * Повторно запросить у OMEMO-слоя устройства контакта. Результат
     * приходит асинхронно через наблюдение за устройствами.
     */
    fun recheck(contactJid: String) {
        val jid = contactJid.substringBefore("/").trim().lowercase()
        ensureWatching()
        OmemoRuntime.service?.refreshContact(jid)
    }

    /**
     * Ручная верификация устройства собеседника по отпечатку. Если OMEMO-слою
     * известен ключ [deviceId], [fingerprint] должен с ним совпасть.
     */
    fun verifyDevice(contactJid: String, deviceId: Int, fingerprint: String): Boolean {
        val jid = contactJid.substringBefore("/").trim().lowercase()
        // Spaces are removed and case is lowered, so "AB 12 CD" becomes "ab12cd". The known
        // fingerprint is compared without this normalization.
        val fp = fingerprint.replace(" ", "").trim().lowercase()
        val known = OmemoRuntime.service?.devices?.value?.get(jid)
            ?.firstOrNull { it.deviceId == deviceId }?.fingerprint
        // If the device or its key is not known yet, the fingerprint is accepted and stored
        // without comparison.
        if (known != null && known != fp) {
            BridgeLog.w("BridgeOmemo", "Fingerprint MISMATCH for $jid:$deviceId — not verified")
            return false
        }
        // Saved per contact rather than per device id, so any device of this contact with that
        // fingerprint shows as VERIFIED. Adding a duplicate leaves the set unchanged.
        saveVerified(jid, loadVerified(jid) + fp)
        publish(jid)
        BridgeLog.i("BridgeOmemo", "Device #$deviceId for $jid verified")
        return true
    }

    fun processScannedQr(rawText: String): Result<OmemoPairingUri> {
        val parsed = OmemoCrypto.parsePairingUri(rawText)
            ?: return Result.failure(Exception("Не удалось распознать QR-код OMEMO. Неверный формат ссылки."))

        // A mismatch reported by verifyDevice turns the parsed QR code into a failure.
        if (!verifyDevice(parsed.jid, parsed.deviceId, parsed.fingerprint)) {
            return Result.failure(Exception("Отпечаток из QR-кода НЕ совпадает с ключом устройства — возможна подмена."))
        }

        return Result.success(parsed)
    }

    fun isContactVerified(contactJid: String): Boolean {
        return getContactTrustStatus(contactJid) == OmemoTrustStatus.VERIFIED
    }

    fun getContactTrustStatus(contactJid: String): OmemoTrustStatus {
        val jid = contactJid.substringBefore("/").trim().lowercase()
        val devices = _devicesByContact[jid]?.value ?: emptyList()
        // Also reached when getDevicesFlow was never called for this contact. A single verified
        // device makes the whole contact VERIFIED.
        if (devices.isEmpty()) return OmemoTrustStatus.UNTRUSTED
        return if (devices.any { it.status == OmemoTrustStatus.VERIFIED }) {
            OmemoTrustStatus.VERIFIED
        } else {
            OmemoTrustStatus.TRUSTED
        }
    }

    /**
     * A missing storage, an empty value or malformed JSON all give an empty set.
     */
    private fun loadVerified(jid: String): Set<String> = try {
        val str = storage?.getString("${KEY_PREFIX_VERIFIED}$jid", "") ?: ""
        if (str.isEmpty()) emptySet() else json.decodeFromString(LIST, str).toSet()
    } catch (_: Exception) {
        emptySet()
    }

    private fun saveVerified(jid: String, fps: Set<String>) {
        // Without storage nothing is written, so later loads still return an empty set.
        storage?.putString("${KEY_PREFIX_VERIFIED}$jid", json.encodeToString(LIST, fps.toList()))
    }

    companion object {
        private const val KEY_PREFIX_VERIFIED = "omemo_verified_"
        private val LIST = ListSerializer(String.serializer())
    }
}
