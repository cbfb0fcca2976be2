/*
 * Unregisters the animation-scale observer from the context's content resolver when the owning
 * Compose effect is disposed.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ContentObserverDisposable(
    private val context: Context,
    private val observer: AnimationScaleObserver,
) : DisposableEffectResult {
    override fun dispose() {
        context.contentResolver.unregisterContentObserver(observer)
    }
}
