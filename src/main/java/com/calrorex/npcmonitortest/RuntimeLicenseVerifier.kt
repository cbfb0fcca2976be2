/*
 * Gates a monitor's start and running state behind license authorization, using one of two
 * policies: LicenseEnforcement, which reverifies the saved session, or a lazily built
 * E2RenewalPolicy that also renews it when the lab renewal flag is on and a commercial session
 * exists. Both policies get their timers from a main-looper handler and run verification on a
 * single worker thread, with results posted back to the main thread. Each scheduled action and
 * result is bound to the authorization owner captured when it was scheduled, so work for a
 * replaced owner, or work after close, is dropped. Callers go through beforeStart before running
 * and call close once at the end.
 */
package com.calrorex.npcmonitortest

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.calrorex.npcmonitortest.license.CommercialAndroidRuntime
import com.calrorex.npcmonitortest.license.LicenseManager
import com.calrorex.npcmonitortest.license.LicenseResult
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class RuntimeLicenseVerifier(
    context: Context,
    recheckRequired: () -> Unit = {},
    private val recheckVerified: () -> Unit = {},
    private val diagnosticStopOnRenewalFailure: Boolean = false,
    private val blocked: (LicenseFailure) -> Unit,
) {
    // Replaced in beforeStart once it stops being current; the lambdas below read it when they
    // schedule work, not when that work runs.
    private var authorizationOwner: E2Authorization = MonitorAuthorization.earlyAuthorization.scoped()
    private val handler: Handler = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    // Checked by every posted callback, so nothing reaches a policy after close.
    private var closed: Boolean = false
    private val manager: LicenseManager = LicenseManager(context.applicationContext)
    private val e4Sampler: E4RuntimeSampler = E4RuntimeSampler(context.applicationContext)
    private val e2LabAllowed: Boolean = CommercialAndroidRuntime.earlyRenewalLabEnabled()
    // Starts true only when the lab flag is on and a commercial session exists; this class only
    // ever changes it from false to true.
    @Volatile private var useE2: Boolean = e2LabAllowed && manager.hasCommercialSession()
    private var ownerClaimed: Boolean = false
    private var earlyPolicy: E2RenewalPolicy? = null
    private val early: E2RenewalPolicy
        get() = earlyPolicy ?: createEarly().also { earlyPolicy = it }
    private val policy: LicenseEnforcement = LicenseEnforcement(
        { System.currentTimeMillis() },
        { delay, action ->
            val authorization = authorizationOwner
            val runnable = Runnable {
                if (authorization.isCurrent() && !closed) action()
            }
            handler.postDelayed(runnable, delay)
            val cancel: () -> Unit = { handler.removeCallbacks(runnable) }
            // Returned to the policy so it can withdraw the pending runnable.
            cancel
        },
        { done ->
            val authorization = authorizationOwner
            worker.execute {
                val result = try {
                    E4Diagnostics.origin(E4VerifyOrigin.RUNTIME) {
                        // When the policy is waiting for an explicit restart after an expired
                        // recheck and a session still exists, this uses the expiry-restoring
                        // verification instead.
                        if (needsSessionRestoration()) manager.verifySavedSessionForExpiry()
                        else manager.verifySavedSession()
                    }
                } catch (_: Exception) {
                    // Exceptions become a failed result, so done is still called and the policy is
                    // not left waiting.
                    LicenseResult(false, "Không thể xác minh phiên.")
                }
                handler.post {
                    if (authorization.isCurrent() && !closed) done(result)
                }
            }
        },
        { result -> acceptResult(authorizationOwner, result) },
        { reason -> if (MonitorAuthorization.clear(authorizationOwner)) blocked(reason) },
        { SystemClock.elapsedRealtime() },
        { manager.verificationIdentity() },
        { _ -> },
        { manager.hasCommercialSession() },
        { if (authorizationOwner.isCurrent()) recheckRequired() },
    )
    // Keeps at most one expiry check queued at a time; for example, two expired() calls before the
    // main thread runs produce a single post.
    private val expiryPosted: AtomicBoolean = AtomicBoolean(false)

    fun backgroundRenewalEnabled(): Boolean = useE2

    // Continuation is offered only on the LicenseEnforcement path.
    fun supportsContinuation(): Boolean = !useE2 && manager.hasCommercialSession()

    fun authorizationEpoch(): Long =
        if (useE2) early.epoch else policy.authorizationEpoch()

    fun remainingAuthorizationMs(): Long =
        when {
            // A lost or replaced owner reports zero, whatever the active policy holds.
            !authorizationOwner.isCurrent() -> 0L
            useE2 -> early.remaining()
            else -> policy.remainingAuthorizationMs()
        }

    fun continueRechecked(): Boolean = policy.continueRechecked()

    fun beforeStart(ready: () -> Unit): Boolean {
        if (closed) return false
        // Runs once: on the non-E2 commercial path, claimRuntime may return a verified result, and
        // the policy adopts it; any other path makes a plain claim and adopts nothing.
        if (!ownerClaimed) {
            val adopted: LicenseResult? =
                if (!useE2 && manager.hasCommercialSession()) {
                    MonitorAuthorization.claimRuntime(
                        authorizationOwner,
                        manager.verificationIdentity(),
                        SystemClock.elapsedRealtime(),
                    )
                } else {
                    authorizationOwner.claim()
                    null
                }
            ownerClaimed = true
            adopted?.let(policy::adoptVerified)
        }
        // The owner was cleared or superseded, so the E2 policy is dropped, enforcement is paused,
        // and a fresh owner is started; the next access to early builds a policy bound to the new
        // owner.
        if (!authorizationOwner.isCurrent()) {
            earlyPolicy?.close()
            earlyPolicy = null
            policy.pause()
            authorizationOwner = MonitorAuthorization.beginOwner(false)
        }
        // Switch to the E2 lab policy once a commercial session is available.
        if (!useE2 && e2LabAllowed && manager.hasCommercialSession()) {
            // Enforcement is paused and its authorization is cleared before switching, and the
            // switch is never undone here.
            policy.pause()
            MonitorAuthorization.clear(authorizationOwner)
            useE2 = true
        }
        return if (useE2) early.requestStart(ready) else policy.requestStart(ready)
    }

    fun requiresExplicitStartAfterRecheck(): Boolean = !useE2 && policy.requiresExplicitStartAfterRecheck()

    fun running() {
        if (useE2) early.running() else policy.running()
    }

    fun pause() {
        if (useE2) early.pause() else policy.pause()
    }

    fun expired(): Boolean {
        // Expired if the owner is no longer current or if the active policy reports expiry.
        val stopped = !authorizationOwner.isCurrent() ||
            (if (useE2) early.expired() else policy.expired())
        if (stopped && expiryPosted.compareAndSet(false, true)) {
            handler.post {
                E4Telemetry.note(E4EventKind.AUTHORIZATION_EXPIRED)
                try {
                    if (useE2) early.checkLocalExpiry() else policy.checkLocalExpiry()
                } finally {
                    // Reset in finally, so a throwing check does not block later expiry posts.
                    expiryPosted.set(false)
                }
            }
        }
        return stopped
    }

    // Always reports UNAVAILABLE; it triggers no check.
    fun forceCheckForLab(): String = "UNAVAILABLE"

    fun clearAuthorization(): Boolean = MonitorAuthorization.clear(authorizationOwner)

    fun close() {
        closed = true
        // Only the policy selected by useE2 is closed.
        if (useE2) early.close() else policy.close()
        worker.shutdownNow()
        e4Sampler.close()
    }

    private fun createEarly(): E2RenewalPolicy {
        // Fixed for this policy's lifetime; beforeStart discards the policy when this owner stops
        // being current.
        val authorization = authorizationOwner
        return E2RenewalPolicy(
            { SystemClock.elapsedRealtime() },
            { delay, action ->
                val runnable = Runnable {
                    if (authorization.isCurrent() && !closed) action()
                }
                handler.postDelayed(runnable, delay)
                val cancel: () -> Unit = { handler.removeCallbacks(runnable) }
                cancel
            },
            { done ->
                worker.execute {
                    val result = try {
                        E4Diagnostics.origin(E4VerifyOrigin.RUNTIME) { manager.verifySavedSession() }
                    } catch (_: Exception) {
                        LicenseResult(false, "LAB verify unavailable")
                    }
                    handler.post {
                        if (authorization.isCurrent() && !closed) done(result)
                    }
                }
            },
            { done ->
                worker.execute {
                    E4Telemetry.note(E4EventKind.RENEWAL_START)
                    val result = try {
                        manager.renewSavedSession()
                    } catch (_: Exception) {
                        // Exceptions are reported as an HTTP failure with no status, which the
                        // telemetry below records as -1.
                        LicenseResult(false, "LAB renew unavailable")
                    }
                    E4Telemetry.note(
                        if (result.ok) E4EventKind.RENEWAL_SUCCESS else E4EventKind.RENEWAL_FAILURE,
                        httpStatus = result.httpStatus ?: -1,
                    )
                    handler.post {
                        if (authorization.isCurrent() && !closed) {
                            // With the diagnostic flag set, a failed renewal pauses the policy and
                            // reports UNAVAILABLE before the result is still passed to done.
                            if (diagnosticStopOnRenewalFailure && !result.ok) {
                                early.pause()
                                blocked(LicenseFailure.UNAVAILABLE)
                            }
                            done(result)
                        }
                    }
                }
            },
            { manager.sessionFingerprint() },
            { result -> acceptResult(authorization, result) },
            { reason -> if (MonitorAuthorization.clear(authorization)) blocked(reason) },
            authorizationOwner,
        )
    }

    // True only when the policy is waiting for an explicit restart, has expired, and a commercial
    // session still exists.
    private fun needsSessionRestoration(): Boolean =
        policy.requiresExplicitStartAfterRecheck() &&
            policy.expired() &&
            manager.hasCommercialSession()

    private fun acceptResult(owner: E2Authorization, result: LicenseResult) {
        // The follow-up steps run only when MonitorAuthorization.accept returns true for this
        // owner and result.
        if (MonitorAuthorization.accept(owner, result)) {
            if (useE2 && result.ok) {
                result.e2Timing?.let { E4Telemetry.note(E4EventKind.AUTHORIZATION_ADOPTED, deadline = early.epoch, expiresElapsed = it.expiresElapsed()) }
            }
            // On the LicenseEnforcement path, tells the caller that a recheck passed while an
            // explicit start is still required.
            if (!useE2 && policy.requiresExplicitStartAfterRecheck()) {
                recheckVerified()
            }
        }
    }
}
