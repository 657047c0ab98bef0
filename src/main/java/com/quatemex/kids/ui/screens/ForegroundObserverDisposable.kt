/*
 * Clears foreground tracking when a DisposableEffect leaves composition: dispose sets both
 * foreground flags to false and detaches the given observer from the owner's lifecycle.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.quatemex.kids.QuateMexApp
import com.quatemex.kids.service.TimeLimitManager

// DisposableEffect 종료 시 포그라운드 상태를 해제하고 생명주기 옵저버를 제거합니다.
class ForegroundObserverDisposable(
  private val lifecycleOwner: LifecycleOwner
  ,private val observer: LifecycleEventObserver
) : DisposableEffectResult {

  /**
   * Runs once on disposal, and both flags end false whatever they held before.
   */
  override fun dispose() {
    TimeLimitManager.isQuateMexForeground = false
    QuateMexApp.isAppInForeground = false
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
