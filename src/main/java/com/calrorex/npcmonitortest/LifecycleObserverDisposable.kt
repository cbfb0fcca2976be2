/*
 * Lets a Compose disposable effect remove its lifecycle observer on disposal; with a null
 * lifecycle, disposal does nothing.
 */
package com.calrorex.npcmonitortest

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
