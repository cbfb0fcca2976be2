/*
 * Runs one step of a reporting loop each time `step` is called, and returns the delay in
 * milliseconds before the next call, or null when the step ends without one. Each step confirms
 * the stored link and token, then refreshes access through `remote.check` when a check is due.
 * While access is active, enabled and unexpired, it fetches a window, reads a local snapshot,
 * serializes it under a repository sequence and sends it. The schedule fields, the authorization
 * state and one pending body carry over between calls. `sampling` is told about every suspension,
 * authorization and transport outcome.
 */
package com.calrorex.npcmonitortest.manager

import java.util.concurrent.ThreadLocalRandom

class ManagerTelemetryEngine(
    private val repository: ManagerLinkRepository,
    private val remote: ManagerDeviceTransport,
    private val read: () -> ReportSnapshotRead,
    private val mono: () -> Long,
    private val serialize: (ManagerReportSnapshot, Long, ManagerSnapshotWindow, Long) -> String,
    private val jitter: (Long) -> Long = { limit -> ThreadLocalRandom.current().nextLong((limit / 4) + 1) },
    private val sampling: ManagerSamplingPermit = NoManagerSampling,
) {
    // A serialized body kept between steps so a retry resends the same sequence. It is reused only
    // while the link, epoch, monitor generation and `until` deadline still match, and `attempts`
    // is counted only by the network-retry branch of `step`.
    private data class Pending(
        val link: String,
        val body: String,
        val seq: Long,
        val until: Long,
        val epoch: Long,
        val monitorGeneration: Long,
        var attempts: Int = 0,
    )

    private var link: String? = null
    private var tokenValue: String? = null
    private var access: ManagerAccess? = null
    // Deadline on the `mono` clock for the current access. 0 means nothing is authorized.
    private var validUntil = 0L
    private var pending: Pending? = null
    private var nextCheck = 0L
    // Lower bound for any check, even a forced one. It is set after an UNAVAILABLE result or a
    // failed check, and cleared by a successful check.
    private var checkNotBefore = 0L
    private var nextReport = 0L
    private var retryAttempt = 0
    private var localSkips = 0
    private var fenceRetries = 0
    // When true, the next step checks at once (subject to checkNotBefore) and passes the flag to
    // `remote.check`.
    private var forcedStart = true
    var diagnostic: String = "IDLE"
        private set

    // Clearing access and validUntil means a later step cannot report until a new check succeeds.
    fun stop() {
        sampling.suspendSampling()
        pending = null
        access = null
        validUntil = 0L
        remote.cancel()
        diagnostic = "STOPPED"
    }

    // Keeps the current access but forces a check no earlier than checkNotBefore. A nextReport of
    // 0 lets a report go out as soon as access is confirmed.
    fun useStart() {
        sampling.suspendSampling()
        forcedStart = true
        nextCheck = checkNotBefore
        pending = null
        nextReport = 0L
    }

    // Exponential backoff capped at one minute, plus up to a quarter of jitter.
    private fun backoff(): Long {
        // retryAttempt is post-incremented, so successive calls give 2000, 4000, 8000, 16000,
        // 32000, and then 64000 capped to 60000. It is reset by a successful check or an ACK.
        val base = minOf(60_000L, 2_000L shl minOf(retryAttempt++, 5))
        // coerceIn bounds an injected jitter to 0..base/4, so base 4000 adds at most 1000.
        return base + jitter(base).coerceIn(0L, base / 4L)
    }

    private fun revoked(expected: String) {
        sampling.suspendSampling()
        repository.disableImmediately(expected)
        // Only a record for this link still in LINKED or UNLINK_PENDING is moved to REVOKED, and
        // its token is dropped.
        repository.update(
            { record -> record.linkId == expected && record.mode in setOf(LinkMode.LINKED, LinkMode.UNLINK_PENDING) },
            { record -> record.copy(mode = LinkMode.REVOKED, token = null) },
        )
        pending = null
        access = null
        diagnostic = "REVOKED"
    }

    fun step(alive: () -> Boolean): Long? {
        if (!alive()) {
            sampling.suspendSampling()
            return null
        }
        val active = try {
            repository.activeLinkForUse()
        } catch (_: Exception) {
            sampling.suspendSampling()
            diagnostic = "STORE_UNAVAILABLE"
            return null
        } ?: run {
            sampling.suspendSampling()
            diagnostic = "NOT_LINKED"
            return null
        }
        // Assumes a link returned by activeLinkForUse always carries an id and a token.
        val currentLink = active.linkId!!
        val currentToken = active.token!!
        // A new link or token invalidates all cached access and pending data, and forces an
        // immediate check and report.
        if (link != currentLink || tokenValue != currentToken.value) {
            sampling.suspendSampling()
            link = currentLink
            tokenValue = currentToken.value
            access = null
            pending = null
            forcedStart = true
            nextCheck = 0L
            nextReport = 0L
        }
        if (!isCurrent(alive, currentLink, currentToken)) {
            sampling.suspendSampling()
            return null
        }
        var now = mono()
        if ((forcedStart || now >= nextCheck) && now >= checkNotBefore) {
            try {
                val next = remote.check(currentToken, forcedStart) { isCurrent(alive, currentLink, currentToken) }
                if (!isCurrent(alive, currentLink, currentToken)) {
                    sampling.suspendSampling()
                    return null
                }
                sampling.transportAvailable()
                val previous = access
                // Computed from the previous access and the old validUntil before either is
                // replaced, so a newly granted access or an epoch change can be detected below.
                val wasAuthorized = previous
                    ?.takeIf { response -> response.result == ManagerAccessResult.ACTIVE && response.enabled && mono() < validUntil } !=
                    null
                access = next
                forcedStart = false
                retryAttempt = 0
                checkNotBefore = 0L
                validUntil = if (next.result == ManagerAccessResult.ACTIVE) {
                    // The authorization ends at the earlier of validUntil and knownUntil, each
                    // defaulting to the anchor's serverMs. That time is converted through
                    // anchor.deadline, which is passed two hours as its second argument.
                    next.anchor.deadline(minOf(next.validUntil ?: next.anchor.serverMs, next.knownUntil ?: next.anchor.serverMs), 2 * 60 * 60_000L)
                } else {
                    0L
                }
                // ACTIVE checks again by validUntil or the server's nextCheck, whichever is first.
                // EXPIRED waits an hour. For UNAVAILABLE, retryMs 500 with retryAttempt 0 gives
                // about now+2000 to now+2500, from the backoff.
                nextCheck = when (next.result) {
                    ManagerAccessResult.ACTIVE -> minOf(
                        validUntil,
                        next.nextCheck?.let { next.anchor.deadline(it, 2 * 60 * 60_000L) } ?: validUntil,
                    )
                    ManagerAccessResult.EXPIRED -> mono() + 60 * 60_000L
                    ManagerAccessResult.UNAVAILABLE -> mono() + maxOf(next.retryMs, backoff()).coerceAtLeast(1_000L)
                }
                if (next.result == ManagerAccessResult.UNAVAILABLE) {
                    checkNotBefore = nextCheck
                }
                if (next.result == ManagerAccessResult.ACTIVE && next.enabled && mono() < validUntil) {
                    // A new grant or a new epoch discards any pending body and makes a report due
                    // now.
                    if (!wasAuthorized || previous?.epoch != next.epoch) {
                        pending = null
                        nextReport = mono()
                        diagnostic = "ACTIVE_RESET"
                    }
                } else {
                    pending = null
                    diagnostic = if (next.result == ManagerAccessResult.EXPIRED) "EXPIRED" else "UNVERIFIED"
                }
            } catch (failure: ManagerDeviceFailure) {
                if (failure.code == ManagerDeviceError.REVOKED) {
                    revoked(currentLink)
                    return null
                }
                if (!isCurrent(alive, currentLink, currentToken)) {
                    sampling.suspendSampling()
                    return null
                }
                sampling.transportUnavailable()
                // The wait uses the larger of the server's delay and the backoff, and also pushes
                // back nextCheck so both gates agree.
                checkNotBefore = mono() + maxOf(failure.delayMs, backoff())
                nextCheck = checkNotBefore
                diagnostic = "CHECK_RETRY"
            } catch (_: Exception) {
                // Only a link that is still current is marked faulted.
                if (isCurrent(alive, currentLink, currentToken)) {
                    repository.markFault(currentLink)
                }
                sampling.suspendSampling()
                diagnostic = "STORE_UNAVAILABLE"
                return null
            }
        }
        if (!isCurrent(alive, currentLink, currentToken)) {
            sampling.suspendSampling()
            return null
        }
        now = mono()
        val allowed = access?.takeIf {
            it.result == ManagerAccessResult.ACTIVE && it.enabled && now < validUntil
        } ?: run {
            sampling.suspendSampling()
            pending = null
            // Waits until the next check, but never less than a second, so nextCheck-now=300 gives
            // 1000.
            return maxOf(1_000L, nextCheck - now)
        }
        sampling.authorized(currentLink, allowed.epoch, validUntil)
        if (now < nextReport) {
            // Waits for the earliest of the report time, the next check or the expiry.
            return maxOf(1_000L, minOf(nextReport, nextCheck, validUntil) - now)
        }
        return try {
            val current = pending?.takeIf {
                it.link == currentLink &&
                    now < it.until &&
                    it.epoch == allowed.epoch &&
                    it.monitorGeneration == sampling.generationToken()
            } ?: run {
                pending = null
                val window = remote.window(currentToken, { isCurrent(alive, currentLink, currentToken) }, validUntil)
                sampling.transportAvailable()
                if (!isCurrent(alive, currentLink, currentToken)) {
                    sampling.suspendSampling()
                    return null
                }
                // A window from another epoch drops access and forces a recheck without sending.
                if (window.epoch != allowed.epoch) {
                    sampling.suspendSampling()
                    access = null
                    nextCheck = maxOf(mono(), checkNotBefore)
                    diagnostic = "EPOCH_CHECK"
                    return 1_000L
                }
                // The body must be sent before the earlier of validUntil and the window's expiry,
                // converted through anchor.deadline with a two-minute argument.
                val next = minOf(validUntil, window.anchor.deadline(window.expires, 2 * 60_000L))
                if (mono() >= next) {
                    diagnostic = "WINDOW_EXPIRED"
                    return 2_000L
                }
                val snapshot = read()
                if (snapshot !is ReportSnapshotRead.Available) {
                    sampling.suspendSampling()
                    diagnostic = "REPORT_UNAVAILABLE"
                    localSkips += 1
                    // The first three consecutive unavailable reads retry after 30s, and later
                    // ones after 10 minutes. localSkips resets on an ACK.
                    nextReport = mono() + if (localSkips <= 3) 30_000L else 10 * 60_000L
                    return maxOf(1_000L, minOf(nextReport, nextCheck, validUntil) - mono())
                }
                if (!isCurrent(alive, currentLink, currentToken)) {
                    sampling.suspendSampling()
                    return null
                }
                // The sequence is reserved before serializing. If the checks below fail, the step
                // returns without storing that body.
                val sequence = repository.nextSequence(currentLink).sequence
                val monitorGeneration = sampling.generationToken()
                val materialized = serialize(snapshot.snapshot, sequence, window, window.anchor.now(mono()))
                if (!isCurrent(alive, currentLink, currentToken) || mono() >= next || monitorGeneration != sampling.generationToken()) {
                    return 1_000L
                }
                Pending(currentLink, materialized, sequence, next, allowed.epoch, monitorGeneration).also { pending = it }
            }
            // A generation change since the body was built makes it unusable.
            if (sampling.generationToken() != current.monitorGeneration) {
                pending = null
                return 1_000L
            }
            val ack = remote.snapshot(
                currentToken,
                current.body,
                { isCurrent(alive, currentLink, currentToken) && current.monitorGeneration == sampling.generationToken() },
                current.until,
            )
            sampling.transportAvailable()
            if (!isCurrent(alive, currentLink, currentToken)) {
                sampling.suspendSampling()
                return null
            }
            if (current.monitorGeneration != sampling.generationToken()) {
                pending = null
                return 1_000L
            }
            // A stale ack must name a sequence higher than ours, and a fresh one must echo ours.
            // With seq 7, a stale ack of 9 passes, while a stale 7 or a fresh 8 throws INVALID,
            // handled below.
            if ((ack.stale && ack.sequence <= current.seq) || (!ack.stale && ack.sequence != current.seq)) {
                throw ManagerDeviceFailure(ManagerDeviceError.INVALID)
            }
            // A stale ack marks the link faulted and ends the step with no delay.
            if (ack.stale) {
                sampling.suspendSampling()
                repository.markFault(currentLink)
                pending = null
                diagnostic = "ORDERING_UNVERIFIED"
                return null
            }
            pending = null
            // After an ACK, the next report is due in five minutes and every retry counter starts
            // over.
            nextReport = mono() + 5 * 60_000L
            retryAttempt = 0
            localSkips = 0
            fenceRetries = 0
            diagnostic = "ACK"
            null
        } catch (_: ManagerLinkUnavailable) {
            pending = null
            sampling.suspendSampling()
            diagnostic = "LINK_UNAVAILABLE"
            return null
        } catch (failure: ManagerDeviceFailure) {
            if (!isCurrent(alive, currentLink, currentToken)) {
                sampling.suspendSampling()
                return null
            }
            when (failure.code) {
                ManagerDeviceError.REVOKED -> {
                    revoked(currentLink)
                    return null
                }
                ManagerDeviceError.VERIFY -> {
                    sampling.suspendSampling()
                    pending = null
                    access = null
                    nextCheck = maxOf(mono(), checkNotBefore)
                    diagnostic = "VERIFY_REQUIRED"
                    return 1_000L
                }
                ManagerDeviceError.FENCE -> {
                    sampling.suspendSampling()
                    pending = null
                    diagnostic = "SNAPSHOT_FENCED"
                    // The first three fences retry after 2s, and later ones after 10 minutes until
                    // an ACK resets fenceRetries.
                    nextReport = mono() + if (++fenceRetries <= 3) 2_000L else 10 * 60_000L
                    null
                }
                ManagerDeviceError.ORDERING -> {
                    sampling.suspendSampling()
                    repository.markFault(currentLink)
                    pending = null
                    diagnostic = "ORDERING_UNVERIFIED"
                    return null
                }
                ManagerDeviceError.INVALID -> {
                    sampling.transportUnavailable()
                    pending = null
                    diagnostic = "INVALID_RESPONSE"
                    nextReport = mono() + 10 * 60_000L
                    null
                }
                else -> {
                    sampling.transportUnavailable()
                    val current = pending
                    // A pending body is resent at most three more times. On its fourth failure it
                    // is dropped and the next try waits at least ten minutes.
                    val delay = maxOf(1_000L, maxOf(failure.delayMs, backoff()))
                    nextReport = if (current != null) {
                        current.attempts += 1
                        if (current.attempts > 3) {
                            pending = null
                            mono() + maxOf(10 * 60_000L, delay)
                        } else {
                            mono() + delay
                        }
                    } else {
                        mono() + delay
                    }
                    diagnostic = "NETWORK_RETRY"
                    return maxOf(1_000L, minOf(nextReport, nextCheck, validUntil) - mono())
                }
            }
        } catch (_: IllegalArgumentException) {
            pending = null
            diagnostic = "INVALID_REPORT"
            nextReport = mono() + 10 * 60_000L
            null
        } catch (_: Exception) {
            pending = null
            diagnostic = "STORE_UNAVAILABLE"
            if (isCurrent(alive, currentLink, currentToken)) repository.markFault(currentLink)
            return null
        }.let {
            maxOf(1_000L, minOf(nextReport, nextCheck, validUntil) - mono())
        }
    }

    // Reads the repository afresh, so a link or token change made during a remote call is seen. A
    // store error counts as not current.
    private fun isCurrent(alive: () -> Boolean, linkId: String, secret: ManagerSecret): Boolean =
        alive() && try {
            repository.activeLinkForUse()?.let { it.linkId == linkId && it.token?.value == secret.value } == true
        } catch (_: Exception) {
            false
        }
}
