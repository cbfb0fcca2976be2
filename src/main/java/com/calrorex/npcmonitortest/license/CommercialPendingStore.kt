/*
 * String key-value storage, where read returns null when nothing is stored, write of null removes
 * the key, and write reports success.
 */
package com.calrorex.npcmonitortest.license

interface CommercialPendingStore {
    fun read(key: String): String?
    fun write(key: String, value: String?): Boolean
}
