/*
 * Decides whether a reply opted into the long commercial session. If so, it validates the reply's
 * timing fields and turns the server expiry into a deadline on the local elapsed clock; legacy
 * replies get no deadline. Every failed check throws IllegalArgumentException.
 */
package com.calrorex.npcmonitortest.license

import java.time.Instant

object CommercialSessionPolicy {
    const val LONG = "COMMERCIAL_SESSION_120M_V1"
    const val LEGACY = "LEGACY_SESSION_300S"

    fun selected(body: Map<String, Any?>, enabled: Boolean): String {
        // A missing or null contract means legacy. Any other value needs the feature enabled and
        // must equal LONG.
        val contract = body["session_contract"] ?: return LEGACY
        require(enabled && contract == LONG)
        return LONG
    }

    fun deadline(reply: CommercialWireReply, enabled: Boolean, licenseExpiry: String): Long? {
        if (selected(reply.body, enabled) == LEGACY) return null
        require((reply.body["session_ttl_ms"] as? Number)?.toDouble() == 7.2E6)
        val issued = Instant.parse(reply.body["session_issued_at"] as String).toEpochMilli()
        val server = Instant.parse(reply.body["server_time"] as String).toEpochMilli()
        val expires = Instant.parse(reply.body["session_expires_at"] as String).toEpochMilli()
        val licenseEnd = Instant.parse(licenseExpiry).toEpochMilli()
        require(issued <= server && server < expires && expires <= licenseEnd)
        require(expires - issued in 1..7_200_000L)
        val sent = requireNotNull(reply.sentElapsed)
        val received = requireNotNull(reply.receivedElapsed)
        require(sent >= 0 && received >= sent && received - sent < 25_000L)
        // Project the server-side expiry onto the local elapsed clock, anchored at send time.
        val served = Math.addExact(sent, expires - server)
        require(served > received)
        CommercialCanaryRuntime.validated(reply, licenseExpiry, served)
        return served
    }
}
