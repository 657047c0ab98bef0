/*
 * Builds the app list for the whitelist screen and publishes it to the given state holders. It
 * gathers packages that have launcher activities, walks every installed package, drops system
 * packages that have no launcher entry and are not whitelisted, and loads each label and icon with
 * fallbacks. The result is de-duplicated and sorted, then written on the main thread. The package
 * queries run in the caller's coroutine context; only the state writes switch dispatchers.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadWhitelistApps(
    context: Context,
    whitelistedPackageSet: Set<String>,
    installedApps: MutableState<List<InstalledAppItem>>,
    isLoading: MutableState<Boolean>
) {
    val pm = context.packageManager
    val mainIntent = Intent(Intent.ACTION_MAIN, null).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    // Collected once so that each package's launcher check is usually a set lookup, with the
    // per-package intent lookup as the fallback.
    val launcherPackageSet = pm.queryIntentActivities(mainIntent, 0).mapNotNull { it.activityInfo?.packageName }.toSet()
    val items = pm.getInstalledPackages(0)
        .mapNotNull { pkg ->
            val packageName = pkg.packageName
            val hasLauncher = packageName in launcherPackageSet || pm.getLaunchIntentForPackage(packageName) != null
            // A package with no applicationInfo counts as non-system.
            val isSystem = (pkg.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0
            // Hide system apps without a launcher entry unless they are already whitelisted
            if (!hasLauncher && isSystem && packageName !in whitelistedPackageSet) return@mapNotNull null
            // A failed label load falls back to the package name, so every item has a name.
            val appName = try { pkg.applicationInfo?.loadLabel(pm)?.toString() ?: packageName } catch (_: Exception) { packageName }
            // Icons are scaled to 80 by 80; any failure leaves the item without an icon instead of
            // dropping it.
            val icon = try { pkg.applicationInfo?.loadIcon(pm)?.toBitmap(80, 80)?.asImageBitmap() } catch (_: Exception) { null }
            InstalledAppItem(packageName, appName, packageName in whitelistedPackageSet, isSystem = isSystem, iconBitmap = icon)
        }
        .distinctBy { it.packageName }
        .sortedWith(compareBy({ it.packageName !in whitelistedPackageSet }, { it.appName }))
    // Compose state is written on the main thread; items are set before the loading flag is
    // cleared.
    withContext(Dispatchers.Main) {
        installedApps.value = items
        isLoading.value = false
    }
}
