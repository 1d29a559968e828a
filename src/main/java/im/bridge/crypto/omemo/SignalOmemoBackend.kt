package im.bridge.crypto.omemo

import im.bridge.BridgeLog
import im.bridge.database.PlatformSettingsStorage

/**
 * Construction errors are logged and returned as null instead of being thrown.
 */
fun createOmemoBackend(storage: PlatformSettingsStorage, accountJid: String): OmemoBackend? =
    runCatching {
        SignalOmemoBackend(storage, accountJid.substringBefore("/").trim().lowercase())
    }.onFailure {
        BridgeLog.e("BridgeOmemo", "OMEMO backend init failed: ${it.message}", it)
    }.getOrNull()
