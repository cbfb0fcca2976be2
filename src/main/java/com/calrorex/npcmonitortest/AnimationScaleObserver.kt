/*
 * Mirrors the global animator duration scale into a Compose float state each time the watched
 * setting changes, reading it through the stored context.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import androidx.compose.runtime.MutableFloatState

internal class AnimationScaleObserver(
    private val context: Context,
    private val animationScale: MutableFloatState,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // A failed settings read counts as animations being off.
        animationScale.floatValue =
            runCatching {
                // The 1f default applies only when the setting is absent; a thrown exception is
                // what yields 0f.
                Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                )
            }.getOrDefault(0f)
    }
}
