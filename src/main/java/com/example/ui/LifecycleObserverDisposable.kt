/*
 * Compose calls dispose when this effect ends or restarts, which stops the observer receiving
 * events from that owner.
 */
package com.example.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Disposable that removes a LifecycleObserver */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * The owner's lifecycle is read at dispose time.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
