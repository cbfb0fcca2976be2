/*
 * Server expiry and server time for a session, plus local monotonic request start. The functions
 * below read a session's expiry from a server response map and work out how long its code stays
 * valid. Only server time differences and local monotonic elapsed time are used, so the device
 * clock never matters. Copying the code depends on this result.
 */
package com.calrorex.npcmonitortest.manager

import java.time.Instant

internal data class PairingPublicExpiry(
    val session: String,
    val expiresAtMs: Long,
    val serverNowMs: Long,
    val requestStartedMonoMs: Long,
)

/** Returns null when the session does not match or a timestamp is missing or unparsable. */
internal fun readPairingPublicExpiry(
    data: Map<String, Any?>,
    expectedSession: String,
    requestStartedMonoMs: Long = 0L,
): PairingPublicExpiry? = runCatching {
    // runCatching is inline, so each return null exits readPairingPublicExpiry itself; a malformed
    // timestamp makes Instant.parse throw, which getOrNull turns into null.
    if (data["session_id"] != expectedSession) return null
    PairingPublicExpiry(
        session = expectedSession,
        expiresAtMs = Instant.parse(data["expires_at"] as? String ?: return null).toEpochMilli(),
        serverNowMs = Instant.parse(data["server_now"] as? String ?: return null).toEpochMilli(),
        requestStartedMonoMs = requestStartedMonoMs,
    )
}.getOrNull()

// Server-reported lifetime minus the monotonic time elapsed since the request; null on clock regression or overflow.
internal fun pairingDisplayRemainingMs(expiry: PairingPublicExpiry?, elapsedNow: Long): Long? = runCatching {
    // A monotonic time earlier than the request start is treated as unknown.
    if (expiry == null || elapsedNow < expiry.requestStartedMonoMs) return null
    // If expires minus now is 120000 and 30000 has elapsed since the request, the result is 90000;
    // overflow throws and becomes null.
    Math.subtractExact(
        Math.subtractExact(expiry.expiresAtMs, expiry.serverNowMs),
        Math.subtractExact(elapsedNow, expiry.requestStartedMonoMs),
    )
}.getOrNull()

internal fun pairingCodeStillVerified(expiry: PairingPublicExpiry?, elapsedNow: Long): Boolean {
    val remaining = pairingDisplayRemainingMs(expiry, elapsedNow)
    // Zero counts as expired, and so does an unknown result.
    return remaining != null && remaining > 0L
}

internal fun mayCopyPairingCode(raw: String, busy: Boolean, expiry: PairingPublicExpiry?, elapsedNow: Long): Boolean =
    raw.isNotEmpty() && !busy && pairingCodeStillVerified(expiry, elapsedNow)
