/*
 * Normalize trims and upper-cases a code; valid then requires exactly six characters, all from
 * ALPHABET.
 */
package com.calrorex.npcmonitortest.license

import java.util.Locale

object RecoveryCodePolicy {
    const val ALPHABET: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    fun normalize(value: String): String = value.trim().uppercase(Locale.ROOT)
    fun valid(value: String): Boolean = value.length == 6 && value.all { it in ALPHABET }
}
