/*
 * Holds one launchable app's package, display name and nullable icon drawable.
 */
package com.quatemex.kids.ui.screens

import android.graphics.drawable.Drawable

data class AppLauncherItem(
    val packageName: String,
    val appName: String,
    val iconDrawable: Drawable?
)
