/*
 * Wraps a lifecycle observer as a Compose effect result, so that disposing the effect unregisters
 * the observer from its owner's lifecycle.
 */
package com.quatemex.kids.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves the composition or restarts because its keys
     * changed.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
