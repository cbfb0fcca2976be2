/*
 * Runs pairing work on one daemon thread and holds at most two pending jobs: a durable intent
 * slot, and a latest slot that each new submit overwrites. Intent jobs always run before ordinary
 * ones. Close drops pending ordinary work, but a queued intent still runs.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class ManagerPairingWorkLane : ManagerPairingWork {
    private val guard = Any()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { job ->
        Thread(job, "ManagerPairingIO").apply { isDaemon = true }
    }
    // All state below is only touched under guard.
    private var running = false

    private var closed = false
    private var intent: (() -> Unit)? = null
    private var latest: (() -> Unit)? = null

    private fun enqueue(action: () -> Unit, durable: Boolean): Unit = synchronized(guard) {
        if (closed) return
        if (durable) intent = action
        else latest = action
        // The running flag keeps a single drain task alive. It stays true until drain finds both
        // slots empty, so enqueue never starts a second drain.
        if (!running) {
            running = true
            executor.execute(::drain)
        }
    }

    private fun drain() {
        while (true) {
            val action = synchronized(guard) {
                val pending = intent
                when {
                    pending != null -> {
                        intent = null
                        pending
                    }
                    // Once closed, ordinary work is skipped, while an intent in the branch above
                    // still runs.
                    closed -> {
                        running = false
                        null
                    }
                    else -> latest?.also { latest = null } ?: run {
                        running = false
                        null
                    }
                }
            } ?: return
            // A job that throws ends only itself, so the drain still empties both slots.
            try { action() } catch (_: Exception) { }
        }
    }

    override fun submit(action: () -> Unit) = enqueue(action, false)

    override fun preserveLocalIntent(action: () -> Unit) = enqueue(action, true)

    override fun close() {
        synchronized(guard) {
            closed = true
            latest = null
        }
        executor.shutdown()
    }
}
