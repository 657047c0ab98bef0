package com.quatemex.kids.service

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import com.quatemex.kids.overlay.OverlayLocker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accessibility Service to catch and monitor foreground windows in Real-Time.
 * Integrated safety: bypasses lockouts for top-level QuateMex Kids Activities.
 */
class AppAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "AppAccessibilityService"
        /**
         * Last package seen in front. System infrastructure windows never overwrite it, so it
         * keeps naming the app underneath.
         */
        @JvmField
        var currentForegroundPackage: String? = null

        fun setCurrentForegroundPackage(packageName: String?) {
            currentForegroundPackage = packageName
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window state changes count. Null events and other event types are ignored.
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // Events with no package name are dropped.
            val packageName = event.packageName?.toString() ?: return

            // Bypass safeguard: If the QuateMex Kids parental controller app is opened,
            // hide locks, update state, and return immediately to prevent self-locking!
            if (packageName == this.packageName) {
                TimeLimitManager.setQuateMexForeground(true)
                currentForegroundPackage = packageName
                OverlayLocker.hideOverlay()
                return
            }

            // Skip standard/default launchers or system infrastructure (like notification bars)
            if (TimeLimitManager.isLauncherPackage(this, packageName)) {
                // Launchers update the tracked package but leave the overlay state unchanged.
                currentForegroundPackage = packageName
                return
            }

            // Returns without touching the overlay or the tracked package, so a shade pulled over
            // a locked app leaves the lock in place.
            if (TimeLimitManager.isSystemInfrastructurePackage(packageName)) {
                return
            }

            // Track current foreground app
            currentForegroundPackage = packageName

            // Monitor foreground app status dynamically through enforcement tiers (Grace Period > Whitelist > Bonus > Limit)
            CoroutineScope(Dispatchers.Main).launch {
                // Tier 1: Disposable Grace Period grants precedence
                if (TimeLimitManager.isGracePeriodActive(packageName)) {
                    // First match wins: each tier hides the overlay and skips the remaining
                    // checks.
                    OverlayLocker.hideOverlay()
                    return@launch
                }

                // Tier 2: Whitelisted / Exempt apps
                if (TimeLimitManager.isPackageWhitelisted(this@AppAccessibilityService, packageName)) {
                    OverlayLocker.hideOverlay()
                    return@launch
                }

                // Tier 3: Active child Bonus Time grants global leniency
                if (TimeLimitManager.isBonusActive(this@AppAccessibilityService)) {
                    OverlayLocker.hideOverlay()
                    return@launch
                }

                // Tier 4: Evaluate app limits
                val isLocked = TimeLimitManager.evaluateLockState(this@AppAccessibilityService, packageName)
                if (isLocked) {
                    OverlayLocker.showLockOverlay(this@AppAccessibilityService, TimeLimitManager.lockReasonFlow.value)
                } else {
                    OverlayLocker.hideOverlay()
                }
            }
        }
    }

    override fun onInterrupt() {
        Log.w(TAG, "Accessibility service interrupted.")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clear any lock on shutdown, since no running service would be left to hide it.
        OverlayLocker.hideOverlay()
    }
}
