/*
 * Server expiry and server time for a session, plus local monotonic request start.
 */
package com.calrorex.npcmonitortest.manager

internal data class PairingPublicExpiry(
    val session: String,
    val expiresAtMs: Long,
    val serverNowMs: Long,
    val requestStartedMonoMs: Long,
)
