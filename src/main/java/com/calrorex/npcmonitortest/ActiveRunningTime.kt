/*
 * Sums running time over pause and resume cycles from caller-supplied timestamps, with every
 * method synchronized on the instance.
 */
package com.calrorex.npcmonitortest

/** Accumulates running time across pause and resume. */
class ActiveRunningTime {
    private var accumulated = 0L
    private var since: Long? = null

    @Synchronized
    fun reset(): Unit {
        accumulated = 0L
        since = null
    }

    @Synchronized
    fun resume(now: Long): Unit {
        if (since == null) since = now.coerceAtLeast(0L)
    }

    @Synchronized
    fun total(now: Long): Long {
        val start = since
        // A clock going backwards gives zero elapsed, and the sum saturates at Long.MAX_VALUE
        // instead of overflowing.
        val elapsed = if (start == null) 0L else (now.coerceAtLeast(0L) - start).coerceAtLeast(0L)
        return if (elapsed <= Long.MAX_VALUE - accumulated) accumulated + elapsed else Long.MAX_VALUE
    }

    @Synchronized
    fun pause(now: Long): Long {
        accumulated = total(now)
        since = null
        return accumulated
    }

    companion object {
        /**
         * Minutes are clamped between 0 and Long.MAX_VALUE / 60000, so the product cannot
         * overflow.
         */
        fun legacyMinutesMillis(minutes: Long): Long =
            minutes.coerceIn(0L, Long.MAX_VALUE / 60_000L) * 60_000L
    }
}
