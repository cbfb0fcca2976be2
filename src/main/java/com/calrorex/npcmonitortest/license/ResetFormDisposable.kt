/*
 * Returned from a DisposableEffect so that Compose calls dispose when the form leaves composition;
 * both writes go through states the form shares.
 */
package com.calrorex.npcmonitortest.license

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Clears the entered code and hides it when the reset form leaves composition.
class ResetFormDisposable(
    private val codeDelegate: MutableState<String>,
    private val visibleDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        codeDelegate.value = ""
        visibleDelegate.value = false
    }
}
