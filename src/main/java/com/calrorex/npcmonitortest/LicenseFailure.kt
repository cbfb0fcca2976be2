/*
 * Why a licence check blocked automation: bad or expired credentials, a server that could not be
 * reached, a revoked licence or session, or a reply that did not hold a usable session.
 */
package com.calrorex.npcmonitortest

enum class LicenseFailure { AUTHENTICATION, UNAVAILABLE, REVOKED, INVALID_RESPONSE }
