/*
 * Claim outcome: accepted with a claim ID, a secret and the remaining TTL, or invalid, or
 * unavailable.
 */
package com.calrorex.npcmonitortest.manager

sealed interface ManagerClaimReply {
    data class Accepted(
        val claimId: String,
        val secret: ManagerSecret,
        val remainingTtlMs: Long
    ) : ManagerClaimReply
    data object Invalid : ManagerClaimReply
    data object Unavailable : ManagerClaimReply
}
