/*
 * Holds the trigger outcome, chosen candidate, hit count and sources that exceeded budget.
 */
package com.calrorex.npcmonitortest.detection

data class Coordination(
    val status: TriggerStatus,
    val candidate: CoordinatedCandidate?,
    val hits: Int,
    val trackingMatch: Boolean,
    val overBudgetSources: Set<DetectorSource> = emptySet(),
)
