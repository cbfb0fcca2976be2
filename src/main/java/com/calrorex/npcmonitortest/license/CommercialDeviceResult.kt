/*
 * Holds the outcome of a device license call: success flag, error, token and timestamps, HTTP
 * status, retry delay, timing and expiry metadata, and server generation. The session policy
 * defaults to LEGACY_SESSION_300S.
 */
package com.calrorex.npcmonitortest.license

// toString redacts all credential fields.
class CommercialDeviceResult(
    val ok: Boolean,
    val error: String? = null,
    val token: String? = null,
    val licenseExpiresAt: String? = null,
    val sessionExpiresAt: String? = null,
    val activatedAt: String? = null,
    val outcomeUnknown: Boolean = false,
    val httpStatus: Int? = null,
    val retryAfterSeconds: Long? = null,
    val e2Timing: E2SessionTiming? = null,
    val expiredOnly: ExpiredOnlyMetadata? = null,
    val authorizationDeadlineElapsed: Long? = null,
    val sessionPolicy: String = "LEGACY_SESSION_300S",
    val serverGeneration: Long? = null
) {
    override fun toString(): String = "CommercialDeviceResult(ok=$ok,error=$error,credentials=REDACTED)"
}
