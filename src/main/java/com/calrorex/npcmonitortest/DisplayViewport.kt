/*
 * Centered rectangle that DisplayProjection.viewport fits inside a w by h area.
 */
package com.calrorex.npcmonitortest

data class DisplayViewport(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
