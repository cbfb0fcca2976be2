/*
 * Holds the one active sampler for the whole process. Attaching a new sampler closes the one it
 * replaces. Detach clears the slot only if the given sampler is still current, so a stale sampler
 * cannot clear a newer one. captureLost is forwarded to whichever sampler is active.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.atomic.AtomicReference

object ManagerSamplerBridge {
    private val current = AtomicReference<ManagerSampler?>()

    fun attach(sampler: ManagerSampler) {
        current.getAndSet(sampler)?.takeIf { it !== sampler }?.close()
    }

    fun detach(sampler: ManagerSampler) {
        current.compareAndSet(sampler, null)
    }

    fun active(): ManagerSampler? = current.get()

    fun captureLost(generation: Long) {
        current.get()?.captureLost(generation)
    }
}
