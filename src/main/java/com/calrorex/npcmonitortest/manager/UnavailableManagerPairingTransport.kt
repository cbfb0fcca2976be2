/*
 * Pairing transport that reports itself unavailable and answers every claim, complete and unlink
 * call with an Unavailable reply, doing no other work.
 */
package com.calrorex.npcmonitortest.manager

internal object UnavailableManagerPairingTransport : ManagerPairingTransport {
    override val available = false
    override fun claim(request: ManagerClaimRequest) = ManagerClaimReply.Unavailable
    override fun complete(claimId: String, claimSecret: ManagerSecret, requestId: String) =
        ManagerCompleteReply.Unavailable
    override fun unlink(linkId: String, token: ManagerSecret) = ManagerUnlinkReply.UNAVAILABLE
}
