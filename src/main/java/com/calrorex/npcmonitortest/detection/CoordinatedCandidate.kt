/*
 * Pairs a detected box and its pixel count with its source.
 */
package com.calrorex.npcmonitortest.detection

data class CoordinatedCandidate(
    val source: DetectorSource,
    val box: BossBox,
    val pixels: Int,
)
