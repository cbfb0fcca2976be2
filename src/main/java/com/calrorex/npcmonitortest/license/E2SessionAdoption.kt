/*
 * Accepts a successful license response as the local session only if the stored session it was
 * requested against is still current and the response's timing validates against the request's
 * elapsed-clock send and receive stamps. For a renewal, the timing must also chain from the
 * expected session. The steps run in a fixed order: check the current session, validate the
 * timing, write, and then ack only when a token came back. Every rejection returns a generic
 * failed result and records the error code in diagnostics.
 */
package com.calrorex.npcmonitortest.license

import com.calrorex.npcmonitortest.E4Diagnostics
import com.calrorex.npcmonitortest.E4EventKind
import com.calrorex.npcmonitortest.E4Reason
import java.security.MessageDigest
import java.time.Instant

object E2SessionAdoption {
    fun adopt(
        expected: E2StoredSession,
        current: () -> E2StoredSession?,
        result: LicenseResult,
        sent: Long,
        received: Long,
        write: (LicenseResult) -> Boolean,
        ack: () -> Unit,
    ): LicenseResult {
        if (!result.ok) {
            E4Diagnostics.adoption(false, result.errorCode)
            return result
        }
        // A rejected response that carried a token sets e2OutcomeUnknown to true, and
        // e2ReconcileReady is copied through unchanged.
        fun fail(r: LicenseResult, code: String): LicenseResult {
            E4Diagnostics.adoption(false, code)
            return LicenseResult(
                false, "Không thể xác minh phiên LAB.", errorCode = code,
                e2OutcomeUnknown = r.token != null || r.e2OutcomeUnknown,
                e2ReconcileReady = r.e2ReconcileReady
            )
        }
        // Uses data-class equality, so a change to any stored field, such as the token or
        // generation, aborts the adoption before anything is written.
        if (current() != expected) return fail(result, "SESSION_CHANGED")
        val adopted = try {
            val timing = requireNotNull(result.e2Timing)
            if (timing.renewed) {
                // A renewal must bring a new token, name the expected session's expiry as its
                // parent, and keep the same license id, generation and license expiry. A malformed
                // expiry string throws and is caught below.
                require(
                    result.token != null && result.token != expected.token &&
                        timing.parentMs == Instant.parse(expected.sessionExpiry).toEpochMilli() &&
                        timing.licenseId == expected.licenseId && timing.generation == expected.generation &&
                        result.expiresAt == expected.licenseExpiry
                )
            }
            timing.anchored(sent, received).also {
                E4Diagnostics.note(E4EventKind.TIMING_VALIDATION, E4Reason.OK)
            }
        } catch (_: Exception) {
            E4Diagnostics.note(E4EventKind.TIMING_VALIDATION, E4Reason.TIMING_INVALID)
            return fail(result, "E2_TIMING_OR_PARENT_INVALID")
        }
        val timed = result.copy(e2Timing = adopted)
        // The write comes before the ack, so a failed local store never reaches the ack.
        if (!write(timed)) return fail(result, "LOCAL_SESSION_STORE_FAILED")
        if (result.token != null) {
            // Ack failures are ignored.
            runCatching { ack() }
        }
        E4Diagnostics.adoption(true, null)
        // The fingerprint is computed from the expected session's key and token, not from the
        // token just received.
        return if (result.token != null) {
            timed.copy(refreshedFromFingerprint = fingerprint(expected.key, expected.token))
        } else {
            timed
        }
    }

    /**
     * Hex-encodes the SHA-256 of the key, a newline and the token, giving 64 lowercase hex
     * characters.
     */
    fun fingerprint(key: String, token: String): String =
        MessageDigest.getInstance("SHA-256").digest("$key\n$token".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
