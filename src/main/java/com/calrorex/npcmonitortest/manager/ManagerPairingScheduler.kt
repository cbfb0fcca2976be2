/*
 * Schedules cancellable delayed actions and posts actions to the UI.
 */
package com.calrorex.npcmonitortest.manager

internal interface ManagerPairingScheduler {
    fun later(delayMs: Long, action: () -> Unit): ManagerPairingCancel
    fun ui(action: () -> Unit)
}
