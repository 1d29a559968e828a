/*
 * Describes one changelog release: its version and date strings, plus its item lines.
 */
package im.bridge.ui

data class ChangelogEntry(
    val version: String,
    val date: String,
    val items: List<String>,
)
