/*
 * Builds the list of whitelisted apps that can be launched from the overlay. It reads the saved
 * whitelist entries and drops this app's own package and any package that cannot be launched. For
 * each remaining entry it looks up the installed label and icon, then switches to the main thread
 * to fill the layout.
 */
package com.quatemex.kids.overlay

import android.content.Context
import android.content.pm.ApplicationInfo
import android.widget.LinearLayout
import com.quatemex.kids.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWhitelistApps(context: Context, appListLayout: LinearLayout) {
    val db = AppDatabase.getInstance(context)
    val pm = context.packageManager
    val whitelistApps = db.whitelistAppDao().getAllWhitelistApps()
    val density = context.resources.displayMetrics.density

    fun dp(value: Int): Int = (value * density).toInt()

    val entries = whitelistApps.mapNotNull { entity ->
        if (entity.packageName == context.packageName) return@mapNotNull null
        // Packages with no launch intent, such as uninstalled ones, are dropped, which guarantees
        // a non-null launchIntent.
        val launchIntent = pm.getLaunchIntentForPackage(entity.packageName) ?: return@mapNotNull null

        var info: ApplicationInfo? = null
        // A lookup failure is swallowed, so the label falls back to the stored appName and the
        // icon becomes null.
        try {
            info = pm.getApplicationInfo(entity.packageName, 0)
        } catch (_: Exception) {
        }

        WhitelistAppInfo(
            packageName = entity.packageName,
            label = if (info != null) pm.getApplicationLabel(info).toString() else entity.appName,
            icon = if (info != null) {
                try {
                    pm.getApplicationIcon(info)
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            },
            launchIntent = launchIntent
        )
    }

    // The views must be filled on the main thread, so only this step leaves the calling context.
    withContext(Dispatchers.Main) {
        populateAppList(entries, context, appListLayout, density)
    }
}
