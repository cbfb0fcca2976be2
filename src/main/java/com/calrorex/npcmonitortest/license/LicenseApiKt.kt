/*
 * Pure helpers for the expiry fields of license replies, compiled into the JVM class LicenseApiKt.
 * One chooses which activation fields to keep, and the other decides whether a verify reply's
 * license and session times are usable.
 */
@file:JvmName("LicenseApiKt")

package com.calrorex.npcmonitortest.license

import java.time.Instant

fun mapActivationExpiry(
    licenseExpiresAt: String?,
    sessionExpiresAt: String?,
    expiresAt: String?
): ActivationExpiry = ActivationExpiry(
    license = licenseExpiresAt,
    session = sessionExpiresAt ?: expiresAt
)

fun isValidVerifyExpiry(
    licenseExpiresAt: String?,
    sessionExpiresAt: String?,
    now: Instant = Instant.now()
): Boolean {
    val licenseExpiry = licenseExpiresAt?.let { value ->
        runCatching { Instant.parse(value) }.getOrNull()
    } ?: return false
    val sessionExpiry = sessionExpiresAt?.let { value ->
        runCatching { Instant.parse(value) }.getOrNull()
    } ?: return false

    // Example: with now at 10:00 and the license ending at 12:00, a session ending at 11:00
    // passes, but one ending at 13:00 fails because it outlasts the license.
    return licenseExpiry.isAfter(now) &&
        sessionExpiry.isAfter(now) &&
        !sessionExpiry.isAfter(licenseExpiry)
}
