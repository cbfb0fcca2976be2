/*
 * Wraps a secret of 32 to 4096 printable non-space ASCII characters and hides it from toString.
 */
package com.calrorex.npcmonitortest.manager

class ManagerSecret(val value: String) {
    init {
        require(value.length in 32..4096 && value.all { it in '!'..'~' })
    }
    override fun toString(): String = "[REDACTED]"
}
