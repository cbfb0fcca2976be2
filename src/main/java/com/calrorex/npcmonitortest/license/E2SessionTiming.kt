/*
 * Holds the server's session and license clock values in epoch milliseconds and turns them into
 * deadlines on a local elapsed clock. The companion's parse builds an instance from a response map
 * and checks field types, ordering and TTL limits. Calling anchored then binds the instance to the
 * request's sent and received elapsed stamps. Only after that can expiresElapsed and
 * renewalElapsed be used, because both call requireNotNull on the stamps and throw on an
 * unanchored copy.
 */
package com.calrorex.npcmonitortest.license

import com.calrorex.npcmonitortest.E4Diagnostics
import java.time.Instant
import kotlin.math.min

data class E2SessionTiming(
    val serverMs: Long,
    val issuedMs: Long,
    val sessionMs: Long,
    val licenseMs: Long,
    val licenseId: String,
    val generation: Long,
    val renewed: Boolean,
    val parentMs: Long? = null,
    val sentElapsed: Long? = null,
    val receivedElapsed: Long? = null,
) {
    fun anchored(sent: Long, received: Long): E2SessionTiming {
        // The round trip must be non-negative and shorter than 25 seconds.
        require(sent >= 0 && received >= sent && received - sent < 25_000)
        // Example: serverMs 1_000, sessionMs 3_601_000 and licenseMs later give deadline(500) =
        // 3_600_500, so received must be below that value.
        require(
            issuedMs <= serverMs && serverMs < sessionMs && sessionMs <= licenseMs &&
                sessionMs - issuedMs in 1..MAX_TTL && sessionMs - serverMs <= MAX_TTL &&
                deadline(sent) > received
        )
        return copy(sentElapsed = sent, receivedElapsed = received)
    }

    /** Elapsed-time deadline at the earlier of session and license expiry. */
    private fun deadline(sent: Long): Long = Math.addExact(sent, min(sessionMs, licenseMs) - serverMs)

    /**
     * Counts the remaining lifetime from the send stamp rather than the receive stamp.
     */
    fun expiresElapsed(): Long = deadline(requireNotNull(sentElapsed))

    /**
     * Example: sessionMs − serverMs = 3_600_000 and received 10_000 give 10_000 + 3_300_000 =
     * 3_310_000. When the session ends together with the license, no renewal is scheduled.
     */
    fun renewalElapsed(): Long = if (sessionMs == licenseMs) Long.MAX_VALUE else Math.addExact(
        requireNotNull(receivedElapsed), (sessionMs - serverMs - WINDOW).coerceAtLeast(0)
    )

    companion object {
        const val MAX_TTL = 3_600_000L
        const val WINDOW = 300_000L

        fun parse(b: Map<String, Any?>): E2SessionTiming = E4Diagnostics.timing {
            fun time(key: String) = parseTime(b, key)
            // Rejects negative and fractional numbers: 1.5 converts to 1, whose double no longer
            // equals 1.5. A missing or non-numeric key makes the cast throw.
            fun integer(key: String): Long { val n = b[key] as Number; return n.toLong().also { require(it >= 0 && it.toDouble() == n.toDouble()) } }
            // The TTL must equal MAX_TTL exactly.
            require(integer("session_ttl_ms") == MAX_TTL)
            val renewed = b["state"] == "SESSION_RENEWED"
            // A renewal must name this contract and carry a window exactly equal to WINDOW.
            if (renewed) require(b["renewal_contract"] == "E1_SESSION_RENEW_V2" && integer("renewal_window_ms") == WINDOW)
            val generation = integer("generation")
            val licenseId = b["license_id"] as String
            require(licenseId.matches(Regex("[A-Za-z0-9._:-]{1,120}")))
            E2SessionTiming(
                time("server_time"), time("session_issued_at"), time("session_expires_at"),
                time("license_expires_at"), licenseId, generation, renewed,
                if (renewed) time("parent_expires_at") else null
            ).also { timing ->
                require(
                    timing.issuedMs <= timing.serverMs && timing.serverMs < timing.sessionMs &&
                        timing.sessionMs <= timing.licenseMs &&
                        timing.sessionMs - timing.issuedMs in 1..MAX_TTL
                )
                if (renewed) {
                    val parent = timing.parentMs!!
                    // The parent expiry must fall after issue, at most WINDOW later, and before
                    // the new session's expiry.
                    require(parent > timing.issuedMs && parent - timing.issuedMs <= WINDOW && timing.sessionMs > parent)
                }
            }
        }
        private fun parseTime(map: Map<String, Any?>, key: String): Long =
            Instant.parse(map[key] as String).toEpochMilli()
    }
}
