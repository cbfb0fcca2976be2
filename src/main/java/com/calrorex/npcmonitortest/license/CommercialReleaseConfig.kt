/*
 * Checks a release configuration and uses it to classify license keys. A configuration is valid
 * when the origin is safe and equals the audience, and the key prefix is an uppercase letter
 * followed by one to fifteen uppercase letters or digits and a dash, excluding two reserved
 * prefixes. The approval reference must also start with OWNER-. family returns COMMERCIAL only for
 * a valid configuration where the normalized input is the prefix followed by exactly 32 uppercase
 * hex digits, for example "AB-" plus 32 hex digits.
 */
package com.calrorex.npcmonitortest.license

import java.net.URI

// Only an https origin with a bare lowercase dotted host (no path, query or fragment),
// not numeric and not test-like, counts as a valid configuration.
data class CommercialReleaseConfig(
    val origin: String,
    val audience: String,
    val keyPrefix: String,
    val approvalReference: String
) {
    fun valid(): Boolean = safeOrigin(origin) && origin == audience &&
        keyPrefix.matches(Regex("[A-Z][A-Z0-9]{1,15}-")) && keyPrefix !in setOf("ABCLAB-", "NPM-") &&
        approvalReference.matches(Regex("OWNER-[A-Za-z0-9._:-]{1,128}"))

    fun family(input: String): CommercialKeyFamily = if (valid() &&
        CommercialRouting.normalize(input).matches(Regex("${Regex.escape(keyPrefix)}[A-F0-9]{32}")))
        CommercialKeyFamily.COMMERCIAL else CommercialKeyFamily.INVALID

    companion object {
        /**
         * Any parse error or other throwable yields false.
         */
        fun safeOrigin(value: String) = try {
            val uri = URI(value)
            val host = uri.host ?: return false
            uri.scheme == "https" && uri.rawAuthority == host && uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null && uri.rawFragment == null && host.contains('.') && host == host.lowercase() &&
                !host.matches(Regex("[0-9.]+")) && !Regex("(^|[.-])(lab|test|localhost|local|preview|invalid)([.-]|$)")
                .containsMatchIn(host)
        } catch (_: Throwable) { false }
    }
}
