/*
 * Bundles a circle arc's measurements; valid holds only when every threshold passes together, with
 * visible needing an exact match.
 */
package com.calrorex.npcmonitortest.detection

data class CircleArcEvidence(
    val visible: Int,
    val supported: Int,
    val sectors: Int,
    val longestGap: Int,
    val paired: Int,
    val contrast: Int,
    val radialDeviation: Double,
) {
    val valid: Boolean
        get() = visible == 72 && supported >= 40 && sectors >= 5 && longestGap <= 29 && paired >= 33 && contrast >= 40 && radialDeviation <= 0.12
}
