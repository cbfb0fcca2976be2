/*
 * Outcome of a reset request: success, error, remaining count, and the next-available and refresh
 * times.
 */
package com.calrorex.npcmonitortest.license

class CommercialResetResult(
    val ok: Boolean,
    val error: String? = null,
    val remaining: Int? = null,
    val nextAvailableAt: String? = null,
    val refreshAt: String? = null,
    val outcomeUnknown: Boolean = false
)
