/*
 * Pairs an app's package and name with its foreground time in seconds.
 */
package com.quatemex.kids.ui.screens

data class AppUsageStatItem(
    val packageName: String,
    val appName: String,
    val totalTimeInForegroundSeconds: Long
)
