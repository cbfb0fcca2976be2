/*
 * Classifies license keys by shape after trimming and upper-casing, and routes a caller to one of
 * two lambdas by that class. A key matching neither pattern makes dispatch throw instead of
 * calling either lambda.
 */
package com.calrorex.npcmonitortest.license

object CommercialRouting {
    fun normalize(key: String): String = key.trim().uppercase()

    fun family(key: String): CommercialKeyFamily {
        val n = normalize(key)
        return when {
            n.matches(Regex("ABCLAB-[A-F0-9]{32}")) -> CommercialKeyFamily.COMMERCIAL
            n.matches(
                Regex(
                    "NPM-[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-" +
                        "[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}-" +
                        "[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{4}",
                ),
            ) -> CommercialKeyFamily.LEGACY
            else -> CommercialKeyFamily.INVALID
        }
    }

    fun <T> dispatch(key: String, commercial: () -> T, legacy: () -> T): T =
        when (family(key)) {
            CommercialKeyFamily.COMMERCIAL -> commercial()
            CommercialKeyFamily.LEGACY -> legacy()
            CommercialKeyFamily.INVALID -> throw IllegalArgumentException("INVALID_LICENSE_KEY")
        }
}
