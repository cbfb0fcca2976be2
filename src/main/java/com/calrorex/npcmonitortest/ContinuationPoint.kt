/*
 * Describes one named point with coordinates, a millisecond delay and a text flag.
 */
package com.calrorex.npcmonitortest

data class ContinuationPoint(
    val name: String,
    val x: Float,
    val y: Float,
    val delayMs: Long,
    val text: Boolean
)
