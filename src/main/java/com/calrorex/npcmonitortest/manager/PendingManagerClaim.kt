/*
 * Immutable record grouping a claim's id, secret, request and process identifiers, and deadline.
 */
package com.calrorex.npcmonitortest.manager

data class PendingManagerClaim(
    val id: String,
    val secret: ManagerSecret,
    val completeRequestId: String,
    val processNonce: String,
    val deadlineElapsedMs: Long
)
