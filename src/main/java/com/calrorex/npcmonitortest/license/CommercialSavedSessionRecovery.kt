/*
 * Wraps a licensing request in a persisted rate-limit cooldown. attempt reads the cooldown
 * deadline from the pending store and short-circuits while that deadline is in the future.
 * Otherwise it calls the action and, on a 429 or RATE_LIMITED reply, stores a new deadline. run
 * builds its verify-or-resume action inside attempt, so its early returns also pass through that
 * cooldown handling.
 */
package com.calrorex.npcmonitortest.license

import java.time.Instant

class CommercialSavedSessionRecovery(
    private val pending: CommercialPendingStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val cooldown = "commercial:challenge-cooldown-v1"

    fun attempt(action: () -> CommercialDeviceResult): CommercialDeviceResult {
        val current = now()
        // A persisted cooldown deadline blocks new requests until it has passed.
        val until = try {
            // A stored value that is not a number throws here too, so a corrupt deadline reports a
            // store failure rather than being ignored.
            pending.read(cooldown)?.toLong()
        } catch (_: Exception) {
            return CommercialDeviceResult(
                false,
                "LOCAL_REQUEST_STORE_FAILED",
                outcomeUnknown = true,
            )
        }
        if (until != null && current < until) {
            // Rounds up to whole seconds, capped at 900: 1,500 ms left gives (1500+999)/1000 = 2.
            val seconds = ((until - current + 999L) / 1000L).coerceAtMost(900L)
            return CommercialDeviceResult(
                false,
                "RATE_LIMITED",
                retryAfterSeconds = seconds,
                httpStatus = 429,
            )
        }
        val result = action()
        if (result.httpStatus != 429 && result.error != "RATE_LIMITED") return result
        // A missing hint, or one outside 1..900 s, falls back to 900. A hint of 30 stores now +
        // 30,000 ms, counted from after the action returned.
        val retry = result.retryAfterSeconds?.takeIf { it in 1L..900L } ?: 900L
        if (!pending.write(cooldown, (now() + retry * 1000L).toString())) {
            return CommercialDeviceResult(
                false,
                "LOCAL_REQUEST_STORE_FAILED",
                outcomeUnknown = true,
            )
        }
        return CommercialDeviceResult(
            false,
            "RATE_LIMITED",
            outcomeUnknown = result.outcomeUnknown,
            retryAfterSeconds = retry,
            httpStatus = 429,
        )
    }

    fun run(
        sessionExpiry: String?,
        licenseExpiry: String?,
        verify: () -> CommercialDeviceResult,
        resume: () -> CommercialDeviceResult,
        forceRestoration: Boolean = false,
    ): CommercialDeviceResult = attempt {
        val current = now()
        val licenseEnd = runCatching { licenseExpiry?.let { Instant.parse(it) }?.toEpochMilli() }.getOrNull()
        if (licenseEnd != null && licenseEnd <= current) {
            return@attempt CommercialDeviceResult(false, "LICENSE_EXPIRED")
        }
        val sessionEnd = runCatching { sessionExpiry?.let { Instant.parse(it) }?.toEpochMilli() }.getOrNull()
        // Restoration needs a parseable license expiry, and then runs when forced or when the
        // session expiry has passed. An unparseable session expiry counts as not expired, so
        // verify runs instead.
        val result = if (licenseEnd != null && (forceRestoration || (sessionEnd != null && sessionEnd <= current))) {
            resume().also {
                if (
                    it.ok &&
                    (
                        it.expiredOnly?.operation != "SAME_LICENSE_SESSION" ||
                            it.licenseExpiresAt != licenseExpiry
                        )
                ) {
                    return@attempt CommercialDeviceResult(
                        false,
                        "RESTORED_LICENSE_MISMATCH",
                        outcomeUnknown = true,
                    )
                }
            }
        } else {
            verify()
        }
        result
    }
}
