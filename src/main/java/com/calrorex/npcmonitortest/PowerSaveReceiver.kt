/*
 * Keeps a Compose state in step with the system power-save mode, rereading it whenever the
 * power-save broadcast arrives.
 */
package com.calrorex.npcmonitortest

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState

internal class PowerSaveReceiver(
    private val context: Context,
    private val powerSave: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(receivedContext: Context?, intent: Intent?) {
        // Any other broadcast is ignored, so the state changes only on power-save mode changes.
        if (intent?.action != PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) return
        // Without a PowerManager, assume power saving is on.
        powerSave.value =
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: true
    }
}
