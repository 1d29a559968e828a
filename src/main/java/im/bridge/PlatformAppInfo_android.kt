/*
 * Reports the installed version and a readable device name, each falling back to a fixed string
 * when the information can't be read.
 */
package im.bridge

import android.os.Build

fun getAppVersionName(): String {
    // Returns the fixed fallback if the context is unset, the lookup throws or there is no version
    // name.
    val ctx = AndroidAppContext.appContext ?: return "1.0.32-kmp"
    return try {
        val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pInfo.versionName ?: "1.0.32-kmp"
    } catch (_: Throwable) {
        "1.0.32-kmp"
    }
}

fun getDeviceModelName(): String {
    return try {
        val manufacturer = Build.MANUFACTURER?.replaceFirstChar { it.uppercase() } ?: ""
        val model = Build.MODEL ?: ""
        // Manufacturer "Google" with model "Google Pixel" gives "Google Pixel", not "Google Google
        // Pixel". An empty manufacturer matches any model.
        if (model.startsWith(manufacturer, ignoreCase = true)) {
            model
        } else {
            "$manufacturer $model".trim()
        }.ifBlank { "Android Device" }
    } catch (_: Throwable) {
        "Android Device"
    }
}
