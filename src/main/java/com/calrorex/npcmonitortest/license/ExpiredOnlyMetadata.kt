/*
 * Immutable license metadata record whose toString prints REDACTED in place of every field, so
 * logging it exposes no values.
 */
package com.calrorex.npcmonitortest.license

data class ExpiredOnlyMetadata(
    val rootId: String,
    val requestId: String,
    val licenseId: String,
    val generation: Long,
    val operation: String,
    val activated: String,
    val expiry: String,
) {
    override fun toString(): String = "ExpiredOnlyMetadata(REDACTED)"
}
