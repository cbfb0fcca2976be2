/*
 * Collects diagnostic events into one E4EventBuffer stamped with the elapsed clock. The buffer is
 * enabled only while E4Diagnostics is, so with diagnostics off every note is dropped. Callers name
 * their values (param, value, httpStatus, deadline, ...); each name lands in a fixed slot of the
 * buffer row, and an unset value stays -1.
 */
package com.calrorex.npcmonitortest

import android.os.SystemClock

object E4Telemetry {
    val buffer = E4EventBuffer(E4Diagnostics.enabled, clock = SystemClock::elapsedRealtime)

    fun note(
        kind: E4EventKind,
        generation: Long = -1,
        code: Int = -1,
        a: Long = -1,
        b: Long = -1,
        c: Long = -1,
        d: Long = -1,
        param: Int = -1,
        value: Int = -1,
        httpStatus: Int = -1,
        deadline: Long = -1,
        expiresElapsed: Long = -1,
        lockDeadlineElapsed: Long = -1,
    ): Boolean = buffer.add(
        kind,
        generation = generation,
        code = if (code != -1) code else httpStatus,
        a = first(a, param.toLong(), deadline),
        b = first(b, value.toLong(), expiresElapsed, lockDeadlineElapsed),
        c = c,
        d = d,
    )

    private fun first(vararg values: Long): Long = values.firstOrNull { it != -1L } ?: -1
}
