/*
 * Bundles the key, tokens, license and session times, and an owner check passed as a lambda.
 */
package com.calrorex.npcmonitortest.license

class Canary58Context(
    val key: String, val oldToken: String, val publicKey: String,
    val licenseId: String, val generation: Long, val activatedMs: Long,
    val licenseEndMs: Long, val sessionEndMs: Long, val continuity: Boolean,
    val ownerCurrent: () -> Boolean
) {
    /**
     * Fixed text means printing the object never shows the key, token or other field values.
     */
    override fun toString(): String = "Canary58Context(REDACTED)"
}
