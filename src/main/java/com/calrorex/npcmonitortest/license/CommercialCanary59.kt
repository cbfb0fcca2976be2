/*
 * Decides Canary59 reviews, all of which refuse. request handles a new attempt, checking the prior
 * snapshot first, then the selection, then authority. retained builds a review from an existing
 * Canary58 snapshot, choosing a lifecycle from its reason, state, flags and attempt count plus the
 * pending-record status, and always stores a copy of the snapshot.
 */
package com.calrorex.npcmonitortest.license

internal object CommercialCanary59 {
    fun request(
        selection: Canary59Selection,
        prior: Canary58Snapshot?
    ): Canary59Review = when {
        // A prior snapshot fences the attempt whatever the selection, and the review keeps a copy
        // of it.
        prior != null -> Canary59Review(
            refusal = Canary59Refusal.ATTEMPT_ALREADY_FENCED,
            lifecycle = Canary59Lifecycle.PENDING_CUSTODY_REVIEW_REQUIRED,
            pending = Canary59Pending.NOT_READ,
            snapshot = prior.copy()
        )
        selection == Canary59Selection.NONE -> Canary59Review(
            refusal = Canary59Refusal.DEVICE_SELECTION_REQUIRED,
            lifecycle = Canary59Lifecycle.NO_SEND_REFUSAL,
            pending = Canary59Pending.NOT_READ
        )
        else -> Canary59Review(
            refusal = authority(),
            lifecycle = Canary59Lifecycle.NO_SEND_REFUSAL,
            pending = Canary59Pending.NOT_READ
        )
    }

    /**
     * Returns a constant, so even a selected device is refused without sending.
     */
    fun authority(): Canary59Refusal {
        return Canary59Refusal.TEST_AUTHORITY_NOT_PROVEN
    }

    fun retained(
        snapshot: Canary58Snapshot?,
        pending: Canary59Pending
    ): Canary59Review? {
        snapshot ?: return null
        val lifecycle = when {
            // Checked first, so a process-death snapshot never reaches the COMPLETE branch.
            snapshot.reason == Canary58Reason.PROCESS_DEATH ->
                Canary59Lifecycle.PROCESS_RESTART_REVIEW
            // Example: COMPLETE, validated, committed and adopted, pendingUnknown false, two
            // attempts and pending PRESENT gives LOCAL_COMPLETE_PENDING_RETAINED; the same
            // snapshot with three attempts needs custody review.
            snapshot.state == Canary58State.COMPLETE -> if (
                snapshot.validated &&
                snapshot.committed &&
                snapshot.adopted &&
                !snapshot.pendingUnknown &&
                snapshot.totalAttempts == 2 &&
                pending == Canary59Pending.PRESENT
            ) {
                Canary59Lifecycle.LOCAL_COMPLETE_PENDING_RETAINED
            } else {
                Canary59Lifecycle.PENDING_CUSTODY_REVIEW_REQUIRED
            }
            // Zero attempts with state ARMED gives ARMED_NO_SEND; any other state is a no-send
            // refusal.
            snapshot.totalAttempts == 0 -> if (snapshot.state == Canary58State.ARMED) {
                Canary59Lifecycle.ARMED_NO_SEND
            } else {
                Canary59Lifecycle.NO_SEND_REFUSAL
            }
            snapshot.pendingUnknown && pending == Canary59Pending.PRESENT ->
                Canary59Lifecycle.POST_SEND_UNKNOWN_PENDING_RETAINED
            else -> Canary59Lifecycle.PENDING_CUSTODY_REVIEW_REQUIRED
        }
        // The refusal here is always SEPARATE_REVIEW_REQUIRED; only the lifecycle varies.
        return Canary59Review(
            refusal = Canary59Refusal.SEPARATE_REVIEW_REQUIRED,
            lifecycle = lifecycle,
            pending = pending,
            snapshot = snapshot.copy()
        )
    }
}
