/*
 * Keeps an automation session authorized by running license checks through the injected `verify`
 * callback and caching each accepted result until a deadline. Deadlines are kept on two clocks:
 * `now` for the wall clock and `elapsed` for the elapsed clock. `requestStart`, `running`, `arm`
 * and `check` form one cycle: a verification is launched, `checkResult` admits or rejects it, and
 * `arm` schedules the expiry and periodic timers that run the next check. Each request holds a
 * `flight` token and a `generation`, so a late callback, watchdog or retry from an abandoned cycle
 * finds its numbers stale and does nothing. Failures clear the cache, report through `blocked`,
 * and may schedule one retry.
 */
package com.calrorex.npcmonitortest

import com.calrorex.npcmonitortest.license.CommercialCanaryRuntime
import com.calrorex.npcmonitortest.license.LicenseResult
import java.security.MessageDigest
import java.time.Instant

/**
 * `schedule` must return a cancel action; every stored timer is cancelled by invoking it and then
 * cleared to null.
 */
class LicenseEnforcement(
    private val now: () -> Long,
    private val schedule: (Long, () -> Unit) -> () -> Unit,
    private val verify: ((LicenseResult) -> Unit) -> Unit,
    private val accepted: (LicenseResult) -> Unit,
    private val blocked: (LicenseFailure) -> Unit,
    private val elapsed: () -> Long = now,
    private val identity: () -> String = { "unit-session" },
    private val trace: (String) -> Unit = {},
    private val commercialRefresh: () -> Boolean = { false },
    private val recheckRequired: (() -> Unit)? = null,
) {
    // Bumped on every accepted result, so callers can tell when the authorization behind their
    // work has been replaced.
    @Volatile private var authorizationEpoch = 0L
    @Volatile private var deadlineWall = 0L
    @Volatile private var deadlineElapsed = 0L
    @Volatile private var manualRecheck = false
    // Measured on the `elapsed` clock and capped at `INTERVAL_MS` after acceptance, so a cached
    // result needs reverification at least every two hours.
    private var cacheUntil = 0L
    private var cacheIdentity = ""
    private var active = false
    private var closed = false
    private var serial = 0L
    private var generation = 0L
    // Serial of the verification in progress, or null; callbacks carrying any other serial are
    // dropped.
    private var flight: Long? = null
    private var periodicFlight = false
    private var periodic: (() -> Unit)? = null
    private var expiry: (() -> Unit)? = null
    private var watchdog: (() -> Unit)? = null
    private var retry: (() -> Unit)? = null
    private var retryPending = false
    private var retryDue = false
    private var commercialRetryNotBefore = 0L

    fun authorizationEpoch(): Long = authorizationEpoch

    // Takes the tightest of the three limits. For example, with 10 min left on the wall deadline,
    // 8 min on the elapsed deadline and 3 min on the cache, it returns 180000; once a limit has
    // passed it returns 0.
    fun remainingAuthorizationMs(): Long =
        minOf(deadlineWall - now(), deadlineElapsed - elapsed(), cacheUntil - elapsed()).coerceAtLeast(0)

    // Resumes after a recheck pause without contacting the verifier, and only while the cached
    // result is still valid.
    fun continueRechecked(): Boolean {
        if (closed || !manualRecheck || flight != null) return false
        if (!cached()) return false
        manualRecheck = false
        active = true
        arm()
        return true
    }

    fun pauseReason(): LicensePauseReason? = if (manualRecheck) LicensePauseReason.LICENSE_RECHECK_REQUIRED else null

    fun requiresExplicitStartAfterRecheck(): Boolean = pauseReason() != null

    private fun sessionExpired(): Boolean = now() >= deadlineWall || elapsed() >= deadlineElapsed
    fun expired(): Boolean = sessionExpired() || elapsed() >= cacheUntil
    // An empty identity never counts as cached, so `invalidate` clearing `cacheIdentity` is enough
    // to drop the cache.
    private fun cached(): Boolean = cacheIdentity.isNotEmpty() && cacheIdentity == identity() && !expired() && elapsed() < cacheUntil
    // Seeds the cache from a result verified elsewhere, and only on a completely fresh instance.
    // The elapsed deadline must lie ahead by no more than the policy's lease: with the 120-minute
    // policy a deadline 130 minutes out is refused, and other policies allow at most 5 minutes.
    internal fun adoptVerified(r: LicenseResult): Boolean {
        if (closed || active || flight != null || retryPending || manualRecheck || cacheIdentity.isNotEmpty()) return false
        val d = r.authorizationDeadlineElapsed ?: return false
        val requestedMaxLease = if (r.sessionPolicy == "COMMERCIAL_SESSION_120M_V1") 120 * 60_000L else 5 * 60_000L
        if (Policy.classify(r, now()) != null || d <= elapsed() || d - elapsed() > requestedMaxLease) return false
        deadlineWall = minOf(Instant.parse(r.expiresAt).toEpochMilli(), Instant.parse(r.sessionExpiresAt).toEpochMilli())
        deadlineElapsed = d
        cacheUntil = minOf(d, elapsed() + Policy.INTERVAL_MS)
        cacheIdentity = identity()
        if (cacheIdentity.isEmpty()) { invalidate(); return false }
        authorizationEpoch += 1
        accepted(r)
        return cached()
    }
    // Returns true only when the cache already authorizes a start. Otherwise it launches a check
    // whose `ready` runs later, on success, if the session is not yet active. `ready` is dropped
    // while a manual recheck is pending, so an explicit continue is still required.
    fun requestStart(ready: () -> Unit): Boolean {
        if (closed || flight != null || retryPending) return false
        if (commercialRefresh() && elapsed() < commercialRetryNotBefore) return false
        if (cacheIdentity.isNotEmpty() && cacheIdentity == identity() && sessionExpired()) {
            if (commercialRefresh()) check(if (manualRecheck) null else ready, false, "SESSION_REFRESH") else failure(LicenseFailure.AUTHENTICATION)
            return false
        }
        if (cached()) return true
        check(if (manualRecheck) null else ready, false, "START")
        return false
    }
    fun running() { if (closed) return; manualRecheck = false; active = true; arm() }
    // Acts only while the session is active and a `recheckRequired` handler exists. It stops the
    // timers, drops the cache and asks for an explicit continue.
    private fun suspendForRecheck() { if (!active || recheckRequired == null) return; active = false; manualRecheck = true; periodic?.invoke(); periodic = null; expiry?.invoke(); expiry = null; invalidate(); trace("AUTOMATION_PAUSED reason=LICENSE_RECHECK_REQUIRED"); recheckRequired.invoke() }
    // When the two-hour cache interval has lapsed before the session deadline, or a periodic check
    // is still in flight, the failure is final. When the deadline itself has passed, commercial
    // sessions try a refresh instead.
    private fun onExpiry() { if (periodicFlight || (cacheIdentity.isNotEmpty() && cacheUntil < deadlineElapsed && elapsed() >= cacheUntil)) { suspendForRecheck(); failure(LicenseFailure.AUTHENTICATION, true) } else { suspendForRecheck(); if (commercialRefresh()) { if (flight == null && !retryPending) check(null, false, "SESSION_REFRESH"); return }; failure(LicenseFailure.AUTHENTICATION) } }
    fun checkLocalExpiry() { if (active && !closed && expired()) onExpiry() }
    // Bumping `generation` makes any pending watchdog, retry or verification callback see itself
    // as stale.
    fun pause() { generation += 1; active = false; periodicFlight = false; periodic?.invoke(); periodic = null; expiry?.invoke(); expiry = null; watchdog?.invoke(); watchdog = null; retry?.invoke(); retry = null; retryPending = false; retryDue = false }
    fun close() { pause(); invalidate(); closed = true }
    private fun invalidate() { cacheUntil = 0; cacheIdentity = ""; deadlineWall = 0; deadlineElapsed = 0 }
    // The expiry timer fires at the earlier of the cache and deadline boundaries and re-arms
    // itself if that boundary has not yet passed.
    private fun arm() {
        periodic?.invoke(); periodic = null; expiry?.invoke()
        val boundary = minOf(cacheUntil, deadlineElapsed)
        expiry = schedule((boundary - elapsed()).coerceAtLeast(0)) { if (active && !closed) { if (expired()) onExpiry() else arm() } }
        if (cacheUntil < deadlineElapsed) {
            // The lead is half the remaining cache time, capped at 30 s. With 2 h left the
            // periodic check runs 30 s early; with 40 s left it runs after 20 s.
            val lead = minOf(Policy.PERIODIC_LEAD_MS, (cacheUntil - elapsed()).coerceAtLeast(0) / 2)
            periodic = schedule((cacheUntil - elapsed() - lead).coerceAtLeast(0)) { if (active && !closed && flight == null) { if (expired()) onExpiry() else check(null, false, "PERIODIC") } }
        }
    }

    // Only a first `UNAVAILABLE` failure schedules a retry. Retry flights pass `isRetry` as true,
    // so a retry that fails is not retried again.
    private fun failure(reason: LicenseFailure, isRetry: Boolean = false) {
        pause()
        invalidate()
        trace("VERIFY_BLOCKED reason=$reason")
        blocked(reason)
        if (reason == LicenseFailure.UNAVAILABLE && !isRetry && !closed && !manualRecheck && !CommercialCanaryRuntime.latched()) {
            retryPending = true
            val g = generation
            // The captured generation cancels this retry if anything pauses or starts a new check
            // in the meantime.
            retry = schedule(Policy.RETRY_DELAY_MS) { if (g == generation && !closed && retryPending) { retryDue = true; launchRetryIfDrained() } }
        }
    }

    // A retry whose timer has fired waits here until no verification is in flight.
    private fun launchRetryIfDrained() { if (retryPending && retryDue && flight == null && !closed) { retryPending = false; retryDue = false; retry = null; check(null, true, "RETRY") } }

    private var lastForce = Long.MIN_VALUE
    fun forceCheck(): String {
        if (closed || !active) return "NOT_RUNNING"
        if (flight != null || retryPending) return "BUSY"
        val t = elapsed()
        // Allows one forced check per 5 s of elapsed time; the first call always passes.
        if (lastForce != Long.MIN_VALUE && t - lastForce < Policy.FORCE_COOLDOWN_MS) return "COOLDOWN"
        lastForce = t
        check(null, false, "LAB_FORCE")
        return "STARTED"
    }

    private fun check(ready: (() -> Unit)?, isRetry: Boolean, source: String) {
        if (closed || flight != null) return
        // Only a periodic check on a running session with a valid cache keeps automation going
        // while it waits. Every other check pauses it first.
        val peripheral = source == "PERIODIC" && active && cached()
        if (!peripheral) suspendForRecheck()
        if (closed) return
        if (cacheIdentity.isNotEmpty() && cacheIdentity != identity()) invalidate()
        val token = ++serial
        flight = token
        periodicFlight = peripheral
        val g = ++generation
        val session = identity()
        periodic?.invoke(); periodic = null
        trace("VERIFY_REQUEST source=$source attempt=$token")
        // If the verifier never answers within 25 s, the watchdog treats it as unavailable. A
        // periodic check that times out gets no retry.
        watchdog = schedule(Policy.TIMEOUT_MS) {
            if (flight == token && g == generation && !closed) {
                if (peripheral) suspendForRecheck()
                failure(LicenseFailure.UNAVAILABLE, isRetry || peripheral)
            }
        }
        // An exception thrown by `verify` is handled like an unavailable response, through the
        // same token check.
        try { verify { result -> checkResult(token, g, peripheral, isRetry, session, ready, result) } } catch (_: Exception) { checkResult(token, g, peripheral, isRetry, session, ready, LicenseResult(false, "Verification unavailable")) }
    }

    companion object Policy {
        const val INTERVAL_MS = 2L * 60 * 60 * 1000
        const val TIMEOUT_MS = 25_000L
        const val PERIODIC_LEAD_MS = 30_000L
        const val RETRY_DELAY_MS = 30_000L
        const val FORCE_COOLDOWN_MS = 5_000L
        /**
         * Order matters: a 5xx status wins over any error code, and revocation wins over
         * authentication errors.
         */
        fun classify(r: LicenseResult, now: Long): LicenseFailure? = when {
            (r.httpStatus ?: 0) >= 500 -> LicenseFailure.UNAVAILABLE
            r.errorCode in setOf("SESSION_REVOKED", "LICENSE_REVOKED") -> LicenseFailure.REVOKED
            r.errorCode in setOf("INVALID_TOKEN", "SESSION_EXPIRED", "LICENSE_EXPIRED", "INVALID_DEVICE_SIGNATURE") ||
                r.httpStatus in setOf(401, 403) -> LicenseFailure.AUTHENTICATION
            !r.ok -> LicenseFailure.UNAVAILABLE
            else -> {
                val l = runCatching { Instant.parse(r.expiresAt).toEpochMilli() }.getOrNull()
                val s = runCatching { Instant.parse(r.sessionExpiresAt).toEpochMilli() }.getOrNull()
                // Success also needs both timestamps to parse, the session to end in the future,
                // and the session to end no later than the license.
                if (r.errorCode != null || l == null || s == null ||
                    now >= s || s > l) LicenseFailure.INVALID_RESPONSE else null
            }
        }
    }

    private fun checkResult(
        token: Long,
        g: Long,
        peripheral: Boolean,
        isRetry: Boolean,
        session: String,
        ready: (() -> Unit)?,
        result: LicenseResult,
    ) {
        // A duplicate or late callback for an earlier serial stops here; only the first answer for
        // the current token is processed.
        if (flight != token) return
        flight = null
        // The stale flight has drained, so a retry that was waiting on it may start now.
        if (g != generation || closed) { launchRetryIfDrained(); return }
        periodicFlight = false
        watchdog?.invoke(); watchdog = null
        if (peripheral && (!active || !cached())) { suspendForRecheck(); failure(LicenseFailure.AUTHENTICATION, true); return }
        val classification = Policy.classify(result, now())
        trace("VERIFY_RESULT attempt=$token reason=${classification ?: "SUCCESS"}")
        classification?.let {
            val retryable429 = commercialRefresh() && (result.httpStatus == 429 || result.errorCode == "RATE_LIMITED")
            val retryableServerResult = commercialRefresh() && result.errorCode in setOf("REFRESH_OUTCOME_UNKNOWN", "RESULT_UNKNOWN")
            // Retry-After values from 0 to 900 s delay the next start; 60 s sets the earliest
            // start to elapsed plus 60000 ms unless a later limit is already set.
            if (retryable429) result.retryAfterSeconds?.takeIf { it in 0L..900L }?.let { commercialRetryNotBefore = maxOf(commercialRetryNotBefore, elapsed() + (it * 1000)) }
            if (peripheral) suspendForRecheck()
            failure(it, isRetry || retryable429 || retryableServerResult || peripheral); return
        }
        val current = identity()
        if (session != current) {
            // A commercial refresh may legitimately move the session to a new identity derived from the refreshed credentials.
            val semanticIdentity = if (commercialRefresh() && result.refreshedFromFingerprint == session && result.token != null && result.licenseKey != null) {
                // The derived identity is the lowercase hex SHA-256 of the license key and token
                // joined by a newline, unless the result supplies one.
                result.verificationIdentity ?: MessageDigest.getInstance("SHA-256").digest("${result.licenseKey}\n${result.token}".toByteArray()).joinToString("") { b -> "%02x".format(b) }
            } else null
            if (peripheral || semanticIdentity != current) { if (peripheral) suspendForRecheck(); failure(LicenseFailure.AUTHENTICATION, isRetry); return }
        }
        val wallDeadline = minOf(Instant.parse(result.expiresAt).toEpochMilli(), Instant.parse(result.sessionExpiresAt).toEpochMilli())
        // Without an elapsed deadline in the result, the remaining wall time is mapped onto the
        // elapsed clock, with a floor of zero.
        val returnedDeadline = result.authorizationDeadlineElapsed ?: (elapsed() + (wallDeadline - now()).coerceAtLeast(0L))
        if (returnedDeadline <= elapsed()) { failure(LicenseFailure.AUTHENTICATION, isRetry); return }
        // A periodic check that returns the same wall deadline cannot push the elapsed deadline
        // later.
        deadlineElapsed = if (peripheral && wallDeadline == deadlineWall) minOf(deadlineElapsed, returnedDeadline) else returnedDeadline
        deadlineWall = wallDeadline
        cacheUntil = minOf(elapsed() + Policy.INTERVAL_MS, deadlineElapsed)
        cacheIdentity = current
        authorizationEpoch += 1
        accepted(result)
        // A running session re-arms its timers; a pending start gets its `ready` callback instead.
        if (active) arm() else ready?.invoke()
    }
}
