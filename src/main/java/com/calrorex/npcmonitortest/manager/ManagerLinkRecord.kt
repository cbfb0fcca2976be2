/*
 * Holds one installation's link state with its optional token, pending claim and reservation;
 * validate() throws when a field is malformed or does not match the mode.
 */
package com.calrorex.npcmonitortest.manager

import java.util.UUID

data class ManagerLinkRecord(
    val installationId: String,
    val mode: LinkMode = LinkMode.UNLINKED,
    val linkId: String? = null,
    val token: ManagerSecret? = null,
    val claim: PendingManagerClaim? = null,
    val reservedThrough: Long = 0,
    val claimAttemptId: String? = null,
) {
    fun validate() {
        UUID.fromString(installationId)
        // A claim attempt ID must be present in CLAIMING or WAITING and absent in every other
        // mode.
        require(mode in setOf(LinkMode.CLAIMING, LinkMode.WAITING) == (claimAttemptId != null))
        claimAttemptId?.let(UUID::fromString)
        // The bound keeps the value below 2^53, the range in which every whole number is exact as
        // a double.
        require(reservedThrough in 0..MAX_MANAGER_SEQUENCE)
        require(linkId == null || linkId.matches(Regex("[A-Za-z0-9_-]{1,128}")))
        require((mode == LinkMode.WAITING) == (claim != null))
        require((mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING)) == (token != null))
        require(token == null || linkId != null)
        claim?.let {
            require(it.id.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            UUID.fromString(it.completeRequestId)
            UUID.fromString(it.processNonce)
            require(it.deadlineElapsedMs >= 0)
        }
    }
}
