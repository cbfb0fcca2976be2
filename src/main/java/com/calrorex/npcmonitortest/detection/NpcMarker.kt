/*
 * Describes one detected marker: its kind, its box, and its pixel, ring and arc evidence.
 */
package com.calrorex.npcmonitortest.detection

data class NpcMarker(
    val kind: MarkerKind,
    val box: BossBox,
    val pixels: Int = 0,
    val ringSupport: Double = 0.0,
    val ringSectors: Int = 0,
    val arcEvidence: CircleArcEvidence? = null
)
