/*
 * Refusal reasons carried by a Canary59Review; every path in CommercialCanary59 produces one.
 */
package com.calrorex.npcmonitortest.license

internal enum class Canary59Refusal {
    TEST_AUTHORITY_NOT_PROVEN,
    DEVICE_SELECTION_REQUIRED,
    COMMERCIAL_ONLY,
    ATTEMPT_ALREADY_FENCED,
    SEPARATE_REVIEW_REQUIRED
}
