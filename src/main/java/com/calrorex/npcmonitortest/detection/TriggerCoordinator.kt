/*
 * Turns the OUTER and INNER detector results of each frame into one trigger decision. A frame seen
 * before is DUPLICATE_FRAME and changes nothing; while a click sequence runs the frame is
 * SUPPRESSED_EXECUTION, and after an accepted trigger it is SUPPRESSED_COOLDOWN until the cooldown
 * ends. A pass over budget, or no candidate, ends the tracking. Otherwise the candidate nearest
 * the tracked one (else the one with most pixels, inner before outer) is tracked: consecutive
 * hits on the same place give CANDIDATE, then CONFIRMED, then ACCEPTED, which starts the cooldown.
 * One instance serves one run, from one thread at a time.
 */
package com.calrorex.npcmonitortest.detection

import kotlin.math.abs

class TriggerCoordinator(
    private val confirmHits: Int = 2,
    private val acceptHits: Int = 3,
    private val cooldownMs: Long = 10_000L,
    /** Centres closer than this share of the tracked box's larger side are the same target. */
    private val trackingTolerance: Double = 0.5,
) {
    private var lastFrame: Long? = null
    private var tracked: CoordinatedCandidate? = null
    private var hits = 0
    private var cooldownUntil = Long.MIN_VALUE

    fun coordinate(
        frame: Long,
        nowMs: Long,
        executing: Boolean,
        outer: CoordinatedDetectorResult,
        inner: CoordinatedDetectorResult?,
    ): Coordination {
        if (frame == lastFrame) return Coordination(TriggerStatus.DUPLICATE_FRAME, tracked, hits, false)
        lastFrame = frame
        val results = listOfNotNull(inner, outer)
        val over = results.filter { it.status == DetectorStatus.OVER_BUDGET }.map { it.source }.toSet()
        val status = when {
            executing -> TriggerStatus.SUPPRESSED_EXECUTION
            nowMs < cooldownUntil -> TriggerStatus.SUPPRESSED_COOLDOWN
            over.isNotEmpty() -> TriggerStatus.OVER_BUDGET
            results.all { it.candidates.isEmpty() } -> TriggerStatus.NO_CANDIDATE
            else -> null
        }
        if (status != null) {
            tracked = null
            hits = 0
            return Coordination(status, null, 0, false, over)
        }
        val candidates = results.flatMap { it.candidates }
        val previous = tracked
        val match = previous?.let { p -> candidates.filter { near(p.box, it.box) }.minByOrNull { distance(p.box, it.box) } }
        val chosen = match ?: candidates.maxBy { it.pixels }
        hits = if (match != null) hits + 1 else 1
        tracked = chosen
        val outcome = when {
            hits >= acceptHits -> TriggerStatus.ACCEPTED
            hits >= confirmHits -> TriggerStatus.CONFIRMED
            else -> TriggerStatus.CANDIDATE
        }
        val coordination = Coordination(outcome, chosen, hits, match != null)
        if (outcome == TriggerStatus.ACCEPTED) {
            cooldownUntil = nowMs + cooldownMs
            tracked = null
            hits = 0
        }
        return coordination
    }

    private fun distance(a: BossBox, b: BossBox) = maxOf(abs(a.centerX - b.centerX), abs(a.centerY - b.centerY))

    private fun near(a: BossBox, b: BossBox) = distance(a, b) <= maxOf(a.width, a.height) * trackingTolerance
}
