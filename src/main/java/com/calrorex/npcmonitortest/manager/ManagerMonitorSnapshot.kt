/*
 * Holds a monitor summary of quality label, count, span and optional age in milliseconds,
 * defaulting to insufficient data.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerMonitorSnapshot(
    val quality: String = "INSUFFICIENT_DATA",
    val count: Int = 0,
    val spanMs: Long = 0L,
    val ageMs: Long? = null
)
