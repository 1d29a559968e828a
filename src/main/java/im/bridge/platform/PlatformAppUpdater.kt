package im.bridge.platform

interface PlatformAppUpdater {
    /** Null when no source could be read. */
    suspend fun checkForUpdate(currentVersion: String): UpdateInfo?
    fun downloadAndInstallUpdate(
        downloadUrl: String,
        fileName: String,
        onProgress: (Float) -> Unit,
        onError: (String) -> Unit,
        sha256: String? = null,
    )
}
