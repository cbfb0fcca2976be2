/*
 * Runs pairing jobs off the caller, with separate durable-intent jobs and shutdown.
 */
package com.calrorex.npcmonitortest.manager

internal interface ManagerPairingWork {
    fun submit(action: () -> Unit)
    fun preserveLocalIntent(action: () -> Unit)
    fun close()
}
