/*
 * Shows a one-time update dialog for the running app. A delayed effect asks the platform updater
 * whether a newer version exists and stores the answer in composable state, and a non-null answer
 * makes the dialog appear. Closing the dialog records that version so later checks triggered by
 * refreshKey skip it. The confirm button hands the download to the updater, whose progress and
 * error callbacks write into a status line inside the same dialog.
 */
package im.bridge.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.bridge.BridgeLog
import im.bridge.getAppVersionName
import im.bridge.platform.PlatformAppUpdater
import im.bridge.platform.UpdateInfo
import im.bridge.platform.getPlatformAppUpdater
import kotlinx.coroutines.delay

/**
 * Bridge KMP — auto-update prompt.
 *
 * Checks for a newer version shortly after the first composition (and
 * again whenever [refreshKey] changes) and, if one is available, shows a
 * dialog with a "Скачать и установить" button.  Tapping the button starts
 * the platform-specific download + install pipeline via
 * [PlatformAppUpdater].
 *
 * The check is best-effort: any exception is only logged and the prompt
 * simply doesn't appear.
 */
@Composable
fun AutoUpdatePrompt(
    theme: ColorThemeConfig,
    refreshKey: Long = 0L,
) {
    // Resolve the platform updater once; null if it can't be obtained.
    val updater: PlatformAppUpdater? = remember {
        // Catching Throwable rather than Exception also turns platform errors during lookup into
        // null. A null updater disables both the check and the download call.
        try { getPlatformAppUpdater() } catch (_: Throwable) { null }
    }

    // A non-null value is the only thing that makes the dialog render.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Only the most recently dismissed version is kept. It lives in remembered state, so it is
    // forgotten when this composable leaves composition.
    var dismissedVersion by remember { mutableStateOf<String?>(null) }
    // Null hides the status line. Otherwise it holds the latest download message.
    var downloadStatus by remember { mutableStateOf<String?>(null) }

    // Check for an update after a short delay (~1.5 s).
    LaunchedEffect(updater, refreshKey) {
        // Without an updater the effect ends immediately and no dialog can ever appear.
        if (updater == null) return@LaunchedEffect
        // A change of updater or refreshKey cancels a pending delay and restarts the effect, so
        // only the newest check runs to completion.
        delay(1_500)
        try {
            val info = updater.checkForUpdate(getAppVersionName())
            // With "2.1-kmp" dismissed, a result of "2.1-kmp" is ignored while "2.2-kmp" is shown.
            // A result without an update leaves any existing updateInfo untouched.
            if (info != null && info.hasUpdate && info.latestVersion != dismissedVersion) {
                BridgeLog.i("BridgeUpdater", "Update available: ${info.latestVersion}")
                updateInfo = info
            }
        } catch (e: Exception) {
            BridgeLog.d("BridgeUpdater", "Auto-check failed: ${e.message}")
        }
    }

    // Returning here emits nothing, so the dialog exists only while updateInfo is set.
    val current = updateInfo ?: return

    // Tapping outside the dialog or pressing back resets the same three states as the "Позже"
    // button.
    AlertDialog(
        onDismissRequest = {
            dismissedVersion = current.latestVersion
            updateInfo = null
            downloadStatus = null
        },
        title = {
            Text(
                text = "Доступно обновление",
                color = theme.text,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // The label drops a trailing "-kmp", so "2.3-kmp" shows as "v2.3". The APK file
                // name keeps the full version.
                Text(
                    text = "Bridge KMP v${current.latestVersion.removeSuffix("-kmp")}",
                    color = theme.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = current.changeLog,
                    color = theme.text.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                )
                // Progress is scaled by 100 and clamped, so 0.456 shows "45%". Any value that
                // reaches 100 switches to the installer message.
                downloadStatus?.let { status ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = status,
                        color = theme.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    downloadStatus = "Загрузка…"
                    updater?.downloadAndInstallUpdate(
                        downloadUrl = current.downloadUrl,
                        fileName = "Bridge-KMP-v${current.latestVersion}.apk",
                        onProgress = { progress ->
                            val pct = (progress * 100).toInt().coerceIn(0, 100)
                            downloadStatus = if (pct >= 100) {
                                "Загружено — открываю установщик…"
                            } else {
                                "Загрузка… $pct%"
                            }
                        },
                        onError = { err -> downloadStatus = "Ошибка: $err" },
                        sha256 = current.sha256,
                    )
                },
                colors = bridgeButtonColors(theme),
            ) {
                // Clicking does not close the dialog. Status changes from the download callbacks
                // appear in the text above.
                Text(
                    text = "Скачать и установить",
                    color = theme.onButton(),
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    dismissedVersion = current.latestVersion
                    updateInfo = null
                    downloadStatus = null
                },
            ) {
                // Hides the dialog and suppresses this version until a newer one is reported.
                Text(
                    text = "Позже",
                    color = theme.text.copy(alpha = 0.6f),
                )
            }
        },
        containerColor = theme.surface,
    )
}
