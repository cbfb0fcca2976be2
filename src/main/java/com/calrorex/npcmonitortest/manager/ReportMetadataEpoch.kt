/*
 * Process-wide counter shared by every caller through this singleton object.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.atomic.AtomicLong

object ReportMetadataEpoch {
    private val value = AtomicLong()
    /**
     * Increments before returning, so the first call returns 1 and concurrent callers never
     * receive the same value.
     */
    fun next(): Long = value.incrementAndGet()
    fun current(): Long = value.get()
}
