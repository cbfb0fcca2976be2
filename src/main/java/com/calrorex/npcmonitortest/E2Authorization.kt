/*
 * Coordinates holders of one shared lease: scoped() copies share a Cell whose epoch counter makes
 * the latest claim the only current owner, and only a current holder can read or install the
 * lease. Unscoped instances are always current.
 */
package com.calrorex.npcmonitortest

import com.calrorex.npcmonitortest.license.E2SessionTiming

class E2Authorization private constructor(
    private val cell: Cell,
    private val scoped: Boolean
) {
    private var owner: Long? = null

    constructor() : this(Cell(), false)

    fun scoped(): E2Authorization = E2Authorization(cell, true)

    fun claim(clear: Boolean = false): Boolean =
        synchronized(cell) {
            // A scoped copy can claim only once, and the root instance can never claim.
            if (!scoped || owner != null) return false
            owner = ++cell.epoch
            if (clear) cell.lease = null
            true
        }

    fun isCurrent(): Boolean =
        synchronized(cell) { if (scoped) owner != null && owner == cell.epoch else true }

    fun ownerEpoch(): Long? = synchronized(cell) { owner }

    fun ifCurrent(action: () -> Unit): Boolean =
        synchronized(cell) {
            if (!isCurrent()) return false
            action()
            true
        }

    fun snapshot(): E2SessionTiming? =
        synchronized(cell) { if (isCurrent()) cell.lease else null }

    fun install(value: E2SessionTiming?) {
        ifCurrent { cell.lease = value }
    }

    fun remaining(elapsed: Long): Long =
        snapshot()?.let { (it.expiresElapsed() - elapsed).coerceAtLeast(0) } ?: 0

    fun reset() {
        synchronized(cell) {
            // Advancing the epoch makes every scoped owner stale, so their snapshot returns null
            // and install does nothing.
            cell.epoch += 1
            cell.lease = null
        }
    }

    private class Cell {
        var epoch = 0L
        var lease: E2SessionTiming? = null
    }
}
