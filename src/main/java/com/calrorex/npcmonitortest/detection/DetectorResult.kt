/*
 * Carries one detector pass: which source it ran on, the kept and rejected candidates, its
 * component count, and whether budget stopped it.
 */
package com.calrorex.npcmonitortest.detection

data class DetectorResult(
    val source: DetectorSource,
    val candidates: List<CandidateEvidence>,
    val rejected: List<CandidateEvidence>,
    val componentCount: Int,
    val status: DetectorStatus = DetectorStatus.EVALUATED,
    val budgetReason: String? = null,
    val budgetUsage: DetectorBudgetUsage = DetectorBudgetUsage()
)
