/*
 * Records one state and reason plus optional timing, flags and attempt counts; unset times are
 * null and flags false.
 */
package com.calrorex.npcmonitortest.license

/**
 * totalAttempts is computed on each read, so 2 challenge plus 1 activate gives 3, and it is left
 * out of equals and copy.
 */
data class Canary58Snapshot(
    val state: Canary58State,
    val reason: Canary58Reason,
    val policy: Canary58Policy = Canary58Policy.NOT_VALIDATED,
    val advertisedTtlMs: Long? = null,
    val issuedMs: Long? = null,
    val sessionEndMs: Long? = null,
    val licenseEndMs: Long? = null,
    val effectiveDurationMs: Long? = null,
    val capped: Boolean? = null,
    val validated: Boolean = false,
    val committed: Boolean = false,
    val adopted: Boolean = false,
    val continuity: Boolean = false,
    val monotonicConsistent: Boolean = false,
    val challengeAttempts: Int = 0,
    val activateAttempts: Int = 0,
    val pendingUnknown: Boolean = false
) { val totalAttempts: Int get() = challengeAttempts + activateAttempts }
