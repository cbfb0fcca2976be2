/*
 * Reads and writes one stored string, and write reports success as a Boolean.
 */
package com.calrorex.npcmonitortest.license

interface Canary58Latch {
    fun read(): String?
    fun write(value: String): Boolean
}
