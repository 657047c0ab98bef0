/*
 * Click action that launches an app by package. If the package manager returns a launch intent, it
 * first notifies TimeLimitManager of the whitelisted launch and then starts the app. Otherwise it
 * shows a short failure toast.
 */
package com.quatemex.kids.ui.screens

import android.content.Context
import android.widget.Toast
import com.quatemex.kids.service.TimeLimitManager

internal class LaunchAppAction(
    private val context: Context,
    private val item: AppLauncherItem
) : () -> Unit {
    override fun invoke() {
        val intent = context.packageManager.getLaunchIntentForPackage(item.packageName)
        if (intent != null) {
            TimeLimitManager.notifyWhitelistedAppLaunched(item.packageName, 5_000L)
            context.startActivity(intent)
        } else {
            Toast.makeText(context, "앱을 실행할 수 없습니다.", Toast.LENGTH_SHORT).show()
        }
    }
}
