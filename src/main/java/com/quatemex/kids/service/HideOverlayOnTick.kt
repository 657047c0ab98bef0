/*
 * Suspending CoroutineScope extension whose sole step dismisses the lock overlay via
 * OverlayLocker.
 */
package com.quatemex.kids.service

import com.quatemex.kids.overlay.OverlayLocker
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.hideOverlayOnTick() {
    OverlayLocker.hideOverlay()
}
