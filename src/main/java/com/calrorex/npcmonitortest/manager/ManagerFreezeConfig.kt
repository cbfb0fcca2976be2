/*
 * Holds the three similarity limits for comparing frames and rejects out-of-range values on
 * construction.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerFreezeConfig(
    val mad: Double = 2.0,
    val pixelDelta: Int = 8,
    val changedRatio: Double = 0.02,
) { init { require(mad in 0.0..255.0 && pixelDelta in 0..<256 && changedRatio in 0.0..1.0) } }
