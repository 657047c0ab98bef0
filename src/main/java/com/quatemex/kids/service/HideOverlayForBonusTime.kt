/*
 * Suspending CoroutineScope extension that simply dismisses the lock overlay through
 * OverlayLocker.
 */
package com.quatemex.kids.service

import com.quatemex.kids.overlay.OverlayLocker
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.hideOverlayForBonusTime() {
    OverlayLocker.hideOverlay()
}
