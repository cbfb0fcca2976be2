/*
 * One candidate box with its pixel count, coverage, reason and attributed markers.
 */
package com.calrorex.npcmonitortest.detection

data class CandidateEvidence(
    val box: BossBox,
    val pixels: Int,
    val coverage: Double,
    val reason: String,
    val markers: List<NpcMarker> = emptyList(),
    val markerChecks: List<NpcMarker> = emptyList()
)
