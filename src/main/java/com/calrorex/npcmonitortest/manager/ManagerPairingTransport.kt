/*
 * Blocking calls to the pairing backend for claim, complete and unlink; cancelPendingCalls does
 * nothing by default.
 */
package com.calrorex.npcmonitortest.manager

internal interface ManagerPairingTransport {
    val available: Boolean

    fun claim(request: ManagerClaimRequest): ManagerClaimReply

    fun complete(
        claimId: String,
        claimSecret: ManagerSecret,
        requestId: String
    ): ManagerCompleteReply

    fun unlink(linkId: String, token: ManagerSecret): ManagerUnlinkReply

    fun cancelPendingCalls() = Unit
}
