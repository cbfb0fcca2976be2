/*
 * Drives the pairing flow for one screen. Each user request bumps a generation counter, cancels
 * any poll and in-flight engine calls, and runs the engine action on the work lane. After the
 * action, publish sends the engine view to the UI. While engine.pollDelay returns a delay, publish
 * schedules a poll that calls complete and then republishes with the next attempt. Every step
 * rechecks its generation, so work from an older request, or work that arrives after close, is
 * dropped.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.atomic.AtomicLong

// Every request bumps epoch; queued work and polls from an older generation are dropped.
internal class ManagerPairingCoordinator(
    private val engine: ManagerPairingEngine,
    private val work: ManagerPairingWork,
    private val scheduler: ManagerPairingScheduler,
    private val display: (ManagerPairingView) -> Unit
) {
    private val guard = Any()
    private val epoch = AtomicLong()

    @Volatile private var visible = false

    @Volatile private var closed = false
    private var poll: ManagerPairingCancel? = null
    /**
     * True only while the coordinator is open, not closed, and no newer request has bumped epoch;
     * it is also passed to engine actions so they can stop early.
     */
    private fun valid(generation: Long) = visible && !closed && epoch.get() == generation

    private fun cancelPoll() = synchronized(guard) {
        poll?.cancel()
        poll = null
    }

    fun open() {
        synchronized(guard) {
            if (closed) return
            visible = true
        }
        request { engine.open() }
    }

    fun claim(code: String) = request { engine.claim(code, it) }
    fun complete() = request(engine::complete)
    fun cancelPending() = request(engine::cancelPending)

    fun unlink(): Unit = synchronized(guard) {
        if (!visible || closed) return
        engine.disableImmediately()
        val target = engine.unlinkTarget()
        // Bumping epoch before the durable write keeps queued or polling work of the old
        // generation from running alongside the unlink.
        epoch.incrementAndGet()
        cancelPoll()
        work.preserveLocalIntent { engine.persistUnlinkIntent(target) }
        request { engine.unlink(target, it) }
    }

    private fun request(action: ((() -> Boolean) -> Unit)): Unit = synchronized(guard) {
        if (!visible || closed) return
        val generation = epoch.incrementAndGet()
        cancelPoll()
        engine.cancelCalls()
        work.submit {
            if (valid(generation)) {
                action { valid(generation) }
                publish(generation, 0)
            }
        }
    }

    private fun publish(generation: Long, attempt: Int) {
        if (!valid(generation)) return
        val view = engine.view
        scheduler.ui { if (valid(generation)) display(view) }
        // A null delay ends polling. For example, a delay at attempt 0 schedules one poll, which
        // then publishes attempt 1, and so on.
        val delay = engine.pollDelay(attempt) ?: return
        synchronized(guard) {
            if (!valid(generation)) return
            poll = scheduler.later(delay) {
                synchronized(guard) {
                    if (!valid(generation)) return@later
                    work.submit {
                        if (valid(generation)) {
                            if (engine.pollDelay(attempt) != null) {
                                engine.complete { valid(generation) }
                            }
                            publish(generation, attempt + 1)
                        }
                    }
                }
            }
        }
    }

    fun close() {
        synchronized(guard) {
            closed = true
            visible = false
            epoch.incrementAndGet()
            cancelPoll()
        }
        // This runs outside guard but after epoch is bumped, so any engine call still running
        // finds its generation invalid.
        engine.cancelCalls()
        work.close()
    }
}
