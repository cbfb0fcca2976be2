/*
 * Immutable proof record pairing a request body with a license and generation, with policy
 * defaulting to LEGACY_SESSION_300S; unlike metadata, toString prints all fields.
 */
package com.calrorex.npcmonitortest.license

data class ExpiredOnlyProof(
    val body: Map<String, Any?>,
    val license: String,
    val generation: Long,
    val policy: String = "LEGACY_SESSION_300S",
) {
    override fun toString(): String =
        "ExpiredOnlyProof(body=$body, license=$license, generation=$generation, policy=$policy)"
}
