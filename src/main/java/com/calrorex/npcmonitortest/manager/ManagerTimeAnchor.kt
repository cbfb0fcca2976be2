/*
 * Ties a server time to the local monotonic time at which the request that carried it started, so
 * server deadlines become local monotonic deadlines and local time reads as server time without
 * the device clock.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerTimeAnchor(val serverMs: Long, val startedMono: Long) {
    // A server time 30 000 ms after serverMs, with maxMs 120 000, gives startedMono + 30 000; a
    // time in the past gives startedMono, and a farther one is capped at startedMono + maxMs.
    fun deadline(untilServerMs: Long, maxMs: Long): Long =
        startedMono + (untilServerMs - serverMs).coerceIn(0L, maxMs)

    fun now(mono: Long): Long = serverMs + (mono - startedMono).coerceAtLeast(0L)
}
