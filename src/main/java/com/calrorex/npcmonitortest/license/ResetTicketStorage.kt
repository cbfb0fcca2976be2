/*
 * A string key-value store for reset tickets, whose write reports success.
 */
package com.calrorex.npcmonitortest.license

interface ResetTicketStorage {
    fun read(key: String): String?
    fun write(key: String, value: String?): Boolean
}
