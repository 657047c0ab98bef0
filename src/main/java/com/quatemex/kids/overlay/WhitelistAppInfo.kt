/*
 * Holds the display and launch data for one whitelisted app row.
 */
package com.quatemex.kids.overlay

import android.content.Intent
import android.graphics.drawable.Drawable

data class WhitelistAppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val launchIntent: Intent
)
