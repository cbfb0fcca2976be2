/*
 * Carries a detector source's status together with the candidates it produced.
 */
package com.calrorex.npcmonitortest.detection

data class CoordinatedDetectorResult(
    val source: DetectorSource,
    val status: DetectorStatus,
    val candidates: List<CoordinatedCandidate>,
)
