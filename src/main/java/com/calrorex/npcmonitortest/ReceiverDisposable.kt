/*
 * Unregisters the power-save receiver when its Compose effect is disposed; it must have been
 * registered with this context.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: PowerSaveReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
