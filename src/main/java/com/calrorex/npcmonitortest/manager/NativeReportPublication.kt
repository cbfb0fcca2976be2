/*
 * Publishes snapshots of native report state only when no mutation, control transition, failure or
 * stale generation could make them inconsistent. Mutations and initializations go through
 * runNative, which counts writers and bumps a shared version under the lock, then
 * refreshPublication rereads native values and keeps them only if the version stayed unchanged.
 * Initialization also starts a new generation and report identity, and requestMetadata submits it
 * to the worker. The worker's callback sets ready or failed only for the latest request. tryRead
 * combines all these flags into either an available snapshot or one specific unavailable reason.
 */
package com.calrorex.npcmonitortest.manager

import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class NativeReportPublication(
    private val observeNative: () -> NativeReportValues,
    private val activeMillis: (Long) -> Long,
    private val monotonicNow: () -> Long,
    private val metadata: ReportMetadataWorker,
    private val newId: () -> String = { UUID.randomUUID().toString() }
) {
    // Number of control transitions in progress; tryRead reports busy while it is nonzero.
    private var controls = 0
    private var closed = false
    private var certifiedOnly = false
    // Starts at -1 so it never matches version, which starts at 0 and only grows, before the first
    // successful refresh.
    private var publishedVersion = -1L
    private var generation = 0L
    private var record: ReportMetadata? = null
    private var published: NativeReportValues? = null
    private var ready = false
    private var nativeFailed = false
    private var metadataPending = false
    private var metadataFailed = false
    // Raised by every request, initialization and close, so a metadata callback carrying an older
    // number is ignored.
    private var metadataRequest = 0L
    private var nativeCertificate: NativeReportCoordinator.Certificate? = null

    companion object {
        /**
         * This fair lock and the counters below live in the companion, so writers and version are
         * shared by every instance.
         */
        private val gate = ReentrantLock(true)
        private var writers = 0
        private var initializers = 0
        private var ambiguousInitialization = false
        private var version = 0L

        /**
         * Bumps version before and after the action, so any read spanning it fails the version
         * check. It leaves ambiguity set until a later initialization starts with no writers
         * active.
         */
        fun <T> mutateWithoutOwner(action: () -> T): T {
            gate.withLock {
                writers++
                version++
                // An owner-less mutation cannot prove which generation observed it,
                // so initialization is marked ambiguous.
                ambiguousInitialization = true
            }
            // The action runs outside the lock, and finally undoes the writer count even when it
            // throws.
            try {
                return action()
            } finally {
                gate.withLock {
                    writers--
                    version++
                }
            }
        }

    }

    // Once set, uncertified mutations mark initialization ambiguous, and tryRead also demands a
    // current certificate.
    internal fun requireNativeCertification() = gate.withLock { certifiedOnly = true }

    internal fun lockHeldByCurrentThread(): Boolean = gate.isHeldByCurrentThread

    fun <T> mutateNative(action: () -> T): T = runNative(null, false, action)
    fun <T> initializeNative(action: () -> T): T = runNative(prepareCertifiedIdentity(), true, action)

    // Returns newId's value only if it parses as a UUID. Otherwise it returns null, which makes
    // runNative leave record null and set metadataFailed.
    internal fun prepareCertifiedIdentity(): String? = try {
        val value = newId()
        UUID.fromString(value)
        value
    } catch (_: Exception) {
        // An invalid identity still initializes, with metadata marked as failed.
        null
    }

    // Unlike initializeNative, this captures the new metadata instead of requesting it, so the
    // caller must pass the result to finishCertifiedInitialization afterwards.
    internal fun initializeCertifiedNative(
        lease: NativeReportCoordinator.Lease,
        id: String?,
        action: () -> Unit
    ): ReportMetadata? {
        // Throws IllegalStateException unless the lease belongs to this publication and the caller
        // holds it.
        check(lease.publication === this && lease.heldByCaller())
        var submitted: ReportMetadata? = null
        runNative(id, true, action, certified = true) { submitted = it }
        return submitted
    }

    internal fun finishCertifiedInitialization(expected: ReportMetadata?) {
        if (expected != null) requestMetadata(expected, save = true)
    }

    internal fun <T> mutateCertifiedNative(lease: NativeReportCoordinator.Lease, action: () -> T): T {
        check(lease.publication === this && lease.heldByCaller())
        return runNative(null, false, action, certified = true)
    }

    internal fun installNativeCertificate(
        lease: NativeReportCoordinator.Lease,
        proof: NativeReportCoordinator.Certificate
    ) {
        check(lease.publication === this && lease.heldByCaller())
        gate.withLock { nativeCertificate = proof }
    }

    private fun <T> runNative(
        reportSessionId: String?,
        initialize: Boolean,
        action: () -> T,
        certified: Boolean = false,
        identityReady: (ReportMetadata) -> Unit = { expected -> requestMetadata(expected, save = true) }
    ): T {
        val expected = gate.withLock {
            if (initialize) {
                // Ambiguity clears only when no writer is active at the start; an unfinished
                // mutateWithoutOwner (writers 1) keeps it set.
                ambiguousInitialization = writers != 0
                initializers++
                generation = ReportMetadataEpoch.next()
                record = reportSessionId?.let { ReportMetadata(it, generation) }
                ready = false
                metadataFailed = reportSessionId == null
                metadataPending = false
                metadataRequest++
            } else {
                // A plain mutation during an initialization, or after the epoch moved on, cannot
                // be tied to this generation.
                if (initializers != 0 || generation != ReportMetadataEpoch.current()) {
                    ambiguousInitialization = true
                }
            }
            if (!certified && certifiedOnly) {
                ambiguousInitialization = true
            }
            writers++
            version++
            if (initialize) record else null
        }
        val result = try {
            action()
        } catch (error: Throwable) {
            gate.withLock {
                writers--
                if (initialize) initializers--
                version++
                nativeFailed = true
            }
            throw error
        }
        gate.withLock {
            writers--
            if (initialize) initializers--
            version++
            nativeFailed = false
        }
        // Refresh happens before the metadata request; it does nothing while another writer is
        // still active.
        refreshPublication()
        expected?.let { identityReady(it) }
        return result
    }

    private fun refreshPublication() {
        // The return leaves refreshPublication entirely, releasing the lock, when closed or while
        // writers remain.
        val observedVersion = gate.withLock { if (closed || writers != 0) return else version }
        val next = try {
            // Runs outside the lock, so the version is compared again afterwards.
            observeNative()
        } catch (_: Exception) {
            // A failed read counts only if no mutation happened since; a newer mutation supersedes
            // it.
            gate.withLock { if (version == observedVersion) nativeFailed = true }
            return
        }
        // Disposal and a newer mutation must supersede a read that started before them.
        gate.withLock {
            if (!closed && writers == 0 && version == observedVersion) {
                published = next
                publishedVersion = observedVersion
            }
        }
    }

    fun validateMetadata() {
        // Skips while a request is pending, and submits with save false.
        val expected = gate.withLock { if (metadataPending) null else record } ?: return
        requestMetadata(expected, save = false)
    }

    // Unlike validateMetadata, this submits even while a request is pending, superseding it
    // through a new request number.
    fun retryMetadataPersistence() {
        val expected = gate.withLock { record } ?: return
        requestMetadata(expected, save = true)
    }

    private fun requestMetadata(expected: ReportMetadata, save: Boolean) {
        val request = gate.withLock {
            // Leaves state untouched when closed, when the record was replaced, or when the
            // generation is no longer current.
            if (closed || record != expected || generation != ReportMetadataEpoch.current()) return
            ready = false
            metadataFailed = false
            metadataPending = true
            ++metadataRequest
        }
        metadata.submit(expected, save) { savedAndCurrent ->
            gate.withLock {
                // Only the latest request for the same record applies; callbacks after close or
                // after a newer request are dropped.
                if (!closed && record == expected && metadataRequest == request) {
                    ready = savedAndCurrent
                    metadataFailed = !savedAndCurrent
                    metadataPending = false
                }
            }
        }
    }

    /** Non-blocking read; reports busy when the gate is contended or held. */
    fun tryRead(): ReportSnapshotRead {
        // The queued-threads check keeps this read from jumping ahead of waiting threads, since
        // tryLock ignores fairness.
        if (gate.hasQueuedThreads() || !gate.tryLock()) return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.BUSY)
        try {
            if (closed) return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.CLOSED)
            if (writers != 0 || controls != 0) return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.BUSY)
            if (nativeFailed) return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.NATIVE_FAILURE)
            // Check order picks the reason: with writers active and nativeFailed set, BUSY wins.
            if (ambiguousInitialization) {
                return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.AMBIGUOUS_NATIVE_INIT)
            }
            val currentRecord = record
            val values = published
            if (currentRecord == null || values == null || !values.active) {
                return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.NO_REPORT)
            }
            if (certifiedOnly && nativeCertificate?.current() != true) {
                return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.NATIVE_CHANGED)
            }
            // Any version bump since the last successful refresh, such as an owner-less mutation,
            // makes the values stale.
            if (publishedVersion != version || generation != ReportMetadataEpoch.current()) {
                return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.NATIVE_CHANGED)
            }
            if (metadataFailed) {
                return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.METADATA_FAILED)
            }
            if (!ready) return ReportSnapshotRead.Unavailable(ReportSnapshotRead.Reason.METADATA_PENDING)
            val snapshot = ManagerReportSnapshot(
                currentRecord.reportSessionId,
                values.count.coerceAtLeast(0),
                activeMillis(monotonicNow()),
                if (values.running) ReportAutomationState.RUNNING else ReportAutomationState.PAUSED
            )
            return ReportSnapshotRead.Available(snapshot, generation)
        } finally {
            gate.unlock()
        }
    }

    fun <T> controlTransition(action: () -> T): T {
        val observedGeneration = gate.withLock {
            // When closed or stale, the action still runs, but nothing is counted or refreshed.
            if (closed || generation != ReportMetadataEpoch.current()) return@withLock null
            controls++
            generation
        }
        try {
            return action()
        } finally {
            if (observedGeneration != null) {
                gate.withLock { controls-- }
                // Refreshes even when the action threw, after the control count drops.
                refreshPublication()
            }
        }
    }

    fun close() {
        gate.withLock {
            closed = true
            ready = false
            // Dropping pending callbacks; record stays, but tryRead reports CLOSED first.
            metadataRequest++
        }
        // Called outside the lock.
        metadata.close()
    }

}
