/*
 * Snapshot of a continuation: its context, points, point indices, current stage, deadlines and an
 * optional invalid reason.
 */
package com.calrorex.npcmonitortest

/**
 * userIntent defaults to RUNNING when callers omit it.
 */
data class ContinuationView(
    val token: Long,
    val sequenceId: String,
    val context: ContinuationContext,
    val points: List<ContinuationPoint>,
    val keyPoint: Int,
    val nextPoint: Int,
    val stage: ContinuationStage,
    val delayDeadline: Long,
    val keyWaitDeadline: Long,
    val authorizationEpoch: Long,
    val invalidReason: String?,
    val userIntent: ContinuationIntent = ContinuationIntent.RUNNING
)
