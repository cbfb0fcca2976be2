/*
 * ManagerPairingScheduler on an Android Handler: later posts a delayed runnable that cancel
 * removes again, ui posts to the handler's thread.
 */
package com.calrorex.npcmonitortest.manager

import android.os.Handler

internal class HandlerPairingScheduler(private val handler: Handler) : ManagerPairingScheduler {
    override fun later(delayMs: Long, action: () -> Unit): ManagerPairingCancel {
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMs)
        return object : ManagerPairingCancel { override fun cancel() = handler.removeCallbacks(runnable) }
    }

    override fun ui(action: () -> Unit) { handler.post(action) }
}
