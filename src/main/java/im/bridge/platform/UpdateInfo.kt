/*
 * Immutable holder for update details; sha256 defaults to null when omitted.
 */
package im.bridge.platform

data class UpdateInfo(
    val hasUpdate: Boolean,
    val latestVersion: String,
    val downloadUrl: String,
    val changeLog: String,
    val sha256: String? = null
)
