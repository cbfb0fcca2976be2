/*
 * Lifecycle outcomes CommercialCanary59 assigns from snapshot contents and whether a pending
 * record is present.
 */
package com.calrorex.npcmonitortest.license

internal enum class Canary59Lifecycle {
    NO_SEND_REFUSAL,
    ARMED_NO_SEND,
    LOCAL_COMPLETE_PENDING_RETAINED,
    POST_SEND_UNKNOWN_PENDING_RETAINED,
    PROCESS_RESTART_REVIEW,
    PENDING_CUSTODY_REVIEW_REQUIRED
}
