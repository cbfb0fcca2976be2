/*
 * Carries the outcome of one license call: a success flag and message, plus optional token,
 * expiry, error, retry and session-timing fields, which stay null or false unless the call sets
 * them.
 */
package com.calrorex.npcmonitortest.license

data class LicenseResult(
    val ok: Boolean,
    val message: String,
    val token: String? = null,
    val licenseKey: String? = null,
    val expiresAt: String? = null,
    val sessionExpiresAt: String? = null,
    val errorCode: String? = null,
    val httpStatus: Int? = null,
    internal val refreshedFromFingerprint: String? = null,
    val retryAfterSeconds: Long? = null,
    val e2Timing: E2SessionTiming? = null,
    val e2OutcomeUnknown: Boolean = false,
    val authorizationDeadlineElapsed: Long? = null,
    val verificationIdentity: String? = null,
    val sessionPolicy: String = "LEGACY_SESSION_300S",
    val serverGeneration: Long? = null,
    val e2ReconcileReady: Boolean = false,
)
