/*
 * Holds a claim code and an installation ID, and toString hides both.
 */
package com.calrorex.npcmonitortest.manager

class ManagerClaimRequest(
    val code: String,
    val installationId: String
) {
    override fun toString() = "ManagerClaimRequest([REDACTED])"
}
