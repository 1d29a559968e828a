/*
 * Keeps one OmemoService per bare account JID, created on first request from the storage given to
 * init. serviceFor reuses an existing service after giving it the new IQ sender, or builds a
 * backend and service and adds them to the map.
 */
package im.bridge.crypto.omemo

import im.bridge.database.PlatformSettingsStorage

object OmemoRuntime {
    @Volatile
    private var storage: PlatformSettingsStorage? = null

    @Volatile
    private var services: Map<String, OmemoService> = emptyMap()

    val service: OmemoService?
        get() = services.values.firstOrNull()

    fun init(storage: PlatformSettingsStorage) {
        if (this.storage == null) this.storage = storage
    }

    // Synchronized: two threads asking for one account before it is stored get the same service.
    @Synchronized
    fun serviceFor(accountJid: String, iq: OmemoIqSender): OmemoService? {
        val bare = accountJid.substringBefore("/").trim().lowercase()
        if (!bare.contains("@")) return null
        services[bare]?.let { svc ->
            svc.updateIqSender(iq)
            return svc
        }
        // Returns null until init has supplied storage.
        val s = storage ?: return null
        val backend = createOmemoBackend(s, bare) ?: return null
        val svc = OmemoService(backend, bare, iq)
        services = services + (bare to svc)
        return svc
    }
}
