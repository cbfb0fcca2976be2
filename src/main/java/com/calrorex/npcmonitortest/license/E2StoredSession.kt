package com.calrorex.npcmonitortest.license

/** Local session snapshot; toString redacts all values. */
data class E2StoredSession(
    val key: String,
    val token: String,
    val licenseExpiry: String?,
    val sessionExpiry: String?,
    val licenseId: String?,
    val generation: Long,
) { override fun toString(): String = "E2StoredSession(REDACTED)" }
