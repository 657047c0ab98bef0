/*
 * Builds today's per-app foreground usage list from the system usage statistics and publishes it
 * to Compose state on the main thread. Daily buckets from midnight until now are merged per
 * package, and apps with at most one second of use are dropped. Labels are resolved through the
 * package manager, and the list is sorted with the most-used app first.
 */
package com.quatemex.kids.ui.screens

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Calendar

internal suspend fun loadUsageReport(
    context: Context,
    appUsageList: MutableState<List<AppUsageStatItem>>
) {
    // If the usage stats service is missing, the function returns and the list stays unchanged.
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE)
        as? UsageStatsManager ?: return

    // This is midnight today in local time. Milliseconds are not reset, so the start can fall up
    // to a second after midnight.
    val calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }
    val packageManager = context.packageManager
    val items: List<AppUsageStatItem> = usageStatsManager.queryUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        calendar.timeInMillis,
        System.currentTimeMillis()
    )
        // One entry per app: its daily buckets are added together.
        .groupBy { it.packageName }.values
        .map { buckets -> buckets.reduce { total, next -> UsageStats(total).apply { add(next) } } }
        .asSequence()
        .filter { it.totalTimeInForeground > 1000L }
        .map { stat: UsageStats ->
            // Fall back to the package name when the label can't be resolved.
            val appName = try {
                val applicationInfo = packageManager.getApplicationInfo(stat.packageName, 0)
                packageManager.getApplicationLabel(applicationInfo).toString()
            } catch (e: Exception) {
                stat.packageName
            }
            // Seconds are truncated, so 1999 ms becomes 1.
            AppUsageStatItem(
                packageName = stat.packageName,
                appName = appName,
                totalTimeInForegroundSeconds = stat.totalTimeInForeground / 1000
            )
        }
        .sortedByDescending { it.totalTimeInForegroundSeconds }
        .toList()

    withContext(Dispatchers.Main) {
        appUsageList.value = items
    }
}
