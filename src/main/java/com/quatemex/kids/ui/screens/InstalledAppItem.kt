package com.quatemex.kids.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Rich data model representing an installed application on the device.
 */
data class InstalledAppItem(
    val packageName: String,
    val appName: String,
    val isWhitelisted: Boolean,
    val isSystem: Boolean,
    val iconBitmap: ImageBitmap?
)
