/*
 * Holds the seven strings of a pending reverse pairing; session and code default to empty.
 */
package com.calrorex.npcmonitortest.manager

/** Reverse pairing state persisted by [ReversePendingStore]; toString hides its values. */
internal data class ReversePending(
    val origin: String,
    val install: String,
    val request: String,
    val secret: String,
    val complete: String,
    val session: String = "",
    val code: String = ""
) {
    /**
     * Keeps every value, including the secret, out of any string rendering.
     */
    override fun toString(): String {
        return "ReversePending([REDACTED])"
    }
}
