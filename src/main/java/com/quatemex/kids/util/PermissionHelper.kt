package com.quatemex.kids.util

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.quatemex.kids.service.AppAccessibilityService

object PermissionHelper {
    /**
     * True when this app's AppAccessibilityService is listed among the enabled services
     * (":"-separated component names in the secure settings).
     */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val expected = ComponentName(context, AppAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }
}
