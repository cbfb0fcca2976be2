/*
 * Drives a lease's lifecycle: requestStart launches an initial verify, and running() arms one
 * timer that denies at expiry and another that fires a single renewal before it. Each reply is
 * checked against the request that produced it before the lease, fingerprint and epoch are
 * replaced. All timing comes from a monotonic elapsed clock and an injected scheduler whose
 * returned function cancels the task. The lease lives in the shared E2Authorization, so a holder
 * that loses its claim stops seeing it. generation, serial and epoch let stale timers and
 * callbacks ignore themselves after a pause, a newer request or a new lease.
 */
package com.calrorex.npcmonitortest

import com.calrorex.npcmonitortest.license.E2SessionTiming
import com.calrorex.npcmonitortest.license.LicenseResult
import java.security.MessageDigest

class E2RenewalPolicy(
    private val elapsed: () -> Long,
    private val schedule: (Long, () -> Unit) -> () -> Unit,
    private val verify: ((LicenseResult) -> Unit) -> Unit,
    private val renew: ((LicenseResult) -> Unit) -> Unit,
    private val identity: () -> String,
    private val accepted: (LicenseResult) -> Unit,
    private val blocked: (LicenseFailure) -> Unit,
    private val authorization: E2Authorization = E2Authorization()
) {
    @Volatile var state = E2RenewalState.IDLE
        private set
    @Volatile var epoch = 0L
        private set
    /**
     * Bumped by pause, so callbacks and timers started before the pause ignore themselves.
     */
    private var generation = 0L
    private var serial = 0L
    /**
     * Ticket of the single in-flight request, or null when none is in flight; launch and
     * requestStart both require null.
     */
    private var flight: Long? = null
    private var active = false
    private var closed = false
    /**
     * Set when the scheduled renewal fires, so each lease gets one automatic renewal; cleared when
     * a new lease is accepted.
     */
    private var attempted = false
    private var fingerprint = ""
    /**
     * Elapsed time before which requestStart will not launch; only rate-limit replies raise it.
     */
    private var retryNotBefore = 0L
    private var timedOut = false
    private var expiryTask: (() -> Unit)? = null
    private var renewalTask: (() -> Unit)? = null
    private var watchdog: (() -> Unit)? = null
    /**
     * Reads return null and writes are dropped whenever the authorization is no longer current.
     */
    private var lease: E2SessionTiming?
        get() = authorization.snapshot()
        set(value) = authorization.install(value)

    /**
     * Example: expiresElapsed 60_000 at elapsed 45_000 gives 15_000; past expiry or with no lease
     * it gives 0, so expired() is true.
     */
    fun remaining(): Long =
        lease?.let { (it.expiresElapsed() - elapsed()).coerceAtLeast(0) }
            ?: 0

    fun expired(): Boolean = remaining() == 0L

    private fun cancelTimers() {
        expiryTask?.invoke()
        renewalTask?.invoke()
        expiryTask = null
        renewalTask = null
    }

    fun pause() {
        generation += 1
        active = false
        cancelTimers()
        watchdog?.invoke()
        watchdog = null
        state = E2RenewalState.PAUSED
    }

    fun close() {
        pause()
        closed = true
        lease = null
        state = E2RenewalState.CLOSED
    }

    /**
     * Returns true only when an unexpired lease matches the current identity; otherwise it may
     * start a verify and returns false, and ready runs later if that reply is accepted before
     * running().
     */
    fun requestStart(ready: () -> Unit): Boolean {
        if (closed || authorization.isCurrent().not() || flight != null) return false
        if (!expired() && fingerprint == identity()) return true
        if (elapsed() < retryNotBefore) return false
        launch(initial = true, reconcile = false, ready)
        return false
    }

    fun running() {
        if (closed || expired()) return
        active = true
        state = E2RenewalState.AUTHORIZED
        arm()
    }

    fun checkLocalExpiry() {
        if (active && expired()) deny(LicenseFailure.AUTHENTICATION)
    }

    private fun deny(reason: LicenseFailure) {
        pause()
        lease = null
        state = E2RenewalState.BLOCKED
        blocked(reason)
    }

    /**
     * Each call replaces both timers; the epoch captured here turns them into no-ops once a newer
     * lease bumps epoch.
     */
    private fun arm() {
        cancelTimers()
        if (!active || closed) return
        val value = lease ?: return
        val owner = epoch
        expiryTask = schedule((value.expiresElapsed() - elapsed()).coerceAtLeast(0)) {
            if (owner == epoch) checkLocalExpiry()
        }
        // No renewal timer is armed after the one automatic attempt, or when the lease sets
        // Long.MAX_VALUE as its renewal time.
        if (attempted || value.renewalElapsed() == Long.MAX_VALUE) return
        renewalTask = schedule((value.renewalElapsed() - elapsed()).coerceAtLeast(0)) {
            if (owner == epoch && active && closed.not() && expired().not() && flight == null && !attempted) {
                attempted = true
                launch(initial = false, reconcile = false, ready = null)
            }
        }
    }

    /**
     * Replies that end the session outright; the callback maps the two revocation codes to REVOKED
     * and everything else to AUTHENTICATION.
     */
    private fun terminal(r: LicenseResult) =
        r.errorCode in setOf("SESSION_REVOKED", "LICENSE_REVOKED", "LICENSE_EXPIRED", "INVALID_TOKEN", "GENERATION_MISMATCH", "INVALID_DEVICE_SIGNATURE") ||
            r.httpStatus in setOf(401, 403)

    private fun launch(initial: Boolean, reconcile: Boolean, ready: (() -> Unit)?) {
        if (closed || flight != null) return
        // A renewal for an identity other than the one the lease was issued to is denied without
        // calling renew.
        if (!initial && fingerprint != identity()) {
            deny(LicenseFailure.AUTHENTICATION)
            return
        }
        val request = generation
        val ticket = ++serial
        flight = ticket
        timedOut = false
        // Snapshots taken at launch, so the reply can be checked against the state that existed
        // when the request was sent.
        val oldFingerprint = fingerprint
        val oldLease = lease
        val launchedIdentity = identity()
        state = if (initial) E2RenewalState.VERIFYING else if (reconcile) E2RenewalState.RECONCILING else E2RenewalState.RENEWING
        // Marks the request as timed out if no answer arrives in time
        watchdog = schedule(25_000) {
            // For a renewal the lease is kept and the state only becomes UNKNOWN; an initial
            // verify is denied at once.
            if (flight == ticket && request == generation && closed.not()) {
                timedOut = true
                state = E2RenewalState.UNKNOWN
                if (initial) deny(LicenseFailure.UNAVAILABLE)
            }
        }
        val callback: (LicenseResult) -> Unit = { r ->
            if (flight == ticket) {
                flight = null
                watchdog?.invoke()
                watchdog = null
                // Replies that arrive after close, pause or loss of the authorization clear the
                // flight but change nothing else.
                if (!closed && request == generation && authorization.isCurrent()) {
                    when {
                        terminal(r) -> deny(if (r.errorCode in setOf("SESSION_REVOKED", "LICENSE_REVOKED")) LicenseFailure.REVOKED else LicenseFailure.AUTHENTICATION)
                        // Terminal codes are checked first, so a revocation still denies even
                        // after the watchdog has fired.
                        timedOut -> state = E2RenewalState.UNKNOWN
                        r.ok -> {
                            val candidate = r.e2Timing
                            val currentIdentity = identity()
                            val token = r.token
                            val license = r.licenseKey
                            // The new lease is only accepted if it is consistent with the request that produced it
                            val valid = runCatching {
                                require(r.errorCode == null && (r.httpStatus == null || r.httpStatus == 200))
                                require(candidate != null && candidate.sentElapsed != null && candidate.receivedElapsed != null && candidate.expiresElapsed() > elapsed())
                                val sent = checkNotNull(candidate.sentElapsed)
                                val received = checkNotNull(candidate.receivedElapsed)
                                require(candidate.anchored(sent, received) == candidate)
                                // The round trip must be under 25 seconds, matching the watchdog:
                                // sent 10_000 allows received up to 34_999.
                                require(received in sent..<sent + 25_000L)
                                if (!initial) {
                                    // A renewal must extend the same license, generation and
                                    // license time, chain from the current session, and echo the
                                    // fingerprint it was launched from.
                                    require(oldLease != null && active && expired().not() && candidate.renewed)
                                    require(
                                        candidate.licenseId == oldLease.licenseId &&
                                            candidate.generation == oldLease.generation &&
                                            candidate.licenseMs == oldLease.licenseMs
                                    )
                                    require(
                                        candidate.parentMs == oldLease.sessionMs
                                    )
                                    require(r.refreshedFromFingerprint == oldFingerprint && license != null && token != null)
                                }
                                if (token != null) {
                                    // With a new token, identity() must already equal
                                    // hash(license, token) when the callback runs, and the reply
                                    // must name the identity at launch.
                                    require(license != null && currentIdentity == hash(license, token) && r.refreshedFromFingerprint == launchedIdentity)
                                } else require(currentIdentity == launchedIdentity)
                            }.isSuccess
                            if (!valid) {
                                deny(LicenseFailure.AUTHENTICATION)
                            } else {
                                lease = candidate
                                fingerprint = currentIdentity
                                // Bumping epoch makes the timers armed for the previous lease
                                // ignore themselves.
                                epoch += 1
                                attempted = false
                                state = E2RenewalState.AUTHORIZED
                                accepted(r)
                                if (!closed && request == generation && authorization.isCurrent()) {
                                    // While running, timers are re-armed for the new lease; before
                                    // running(), a successful initial verify calls ready instead.
                                    if (active) arm() else if (initial) ready?.invoke()
                                }
                            }
                        }
                        r.httpStatus == 429 || r.errorCode == "RATE_LIMITED" -> {
                            // Retry-after is honoured only within 0..900 seconds; for example, 30
                            // at elapsed 100_000 raises retryNotBefore to at least 130_000.
                            r.retryAfterSeconds
                                ?.takeIf { it in 0L..900L }
                                ?.let { retryNotBefore = maxOf(retryNotBefore, elapsed() + (it * 1000)) }
                            if (initial) deny(LicenseFailure.UNAVAILABLE) else {
                                r.retryAfterSeconds
                                    ?.takeIf { it in 0L..900L }
                                    ?.let { retryNotBefore = maxOf(retryNotBefore, elapsed() + (it * 1000)) }
                                state = if (r.e2OutcomeUnknown) E2RenewalState.UNKNOWN else E2RenewalState.DEFERRED
                            }
                        }
                        !initial -> {
                            state = if (r.e2OutcomeUnknown) E2RenewalState.UNKNOWN else E2RenewalState.DEFERRED
                            // One reconcile is tried a second later, and only if more than 26
                            // seconds remain, so the 1 second delay plus its 25 second watchdog
                            // finish before expiry.
                            if (r.e2OutcomeUnknown && r.e2ReconcileReady && reconcile.not() && active && remaining() > 26_000L) {
                                renewalTask = schedule(1_000) {
                                    if (request == generation && active && closed.not() && expired().not() && flight == null) launch(false, true, null)
                                }
                            }
                        }
                        else -> deny(LicenseFailure.UNAVAILABLE)
                    }
                }
            }
        }
        // A thrown verify or renew becomes a NETWORK_UNAVAILABLE reply, so flight is cleared and
        // the watchdog cancelled; an initial verify is denied, and a renewal is deferred.
        try {
            if (initial) verify(callback) else renew(callback)
        } catch (e: Exception) {
            callback(LicenseResult(false, "LAB unavailable", errorCode = "NETWORK_UNAVAILABLE"))
        }
    }

    companion object {
        /**
         * Hex SHA-256 of key and token joined by a newline; after a token refresh, identity() must
         * equal this value.
         */
        fun hash(key: String, token: String) =
            MessageDigest.getInstance("SHA-256").digest((key + "\n" + token).toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
