/*
 * Holds two nullable strings, license and session, as one immutable value.
 */
package com.calrorex.npcmonitortest.license

data class ActivationExpiry(
    val license: String?,
    val session: String?,
)
