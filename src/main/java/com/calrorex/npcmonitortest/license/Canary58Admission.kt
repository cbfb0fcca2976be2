/*
 * Groups ten independent yes/no checks into one value, and equality compares every flag.
 */
package com.calrorex.npcmonitortest.license

data class Canary58Admission(
    val commercial: Boolean,
    val endpointCorrect: Boolean,
    val testAuthorityConfirmed: Boolean,
    val existingKeystore: Boolean,
    val idle: Boolean,
    val noPending: Boolean,
    val noUnknown: Boolean,
    val noCooldown: Boolean,
    val noFlight: Boolean,
    val sessionExpired: Boolean
)
