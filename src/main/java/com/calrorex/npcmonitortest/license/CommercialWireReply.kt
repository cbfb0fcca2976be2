/*
 * Holds a reply's status, parsed body, retry hint and elapsed send and receive times; toString
 * hides the body.
 */
package com.calrorex.npcmonitortest.license

class CommercialWireReply(
    val status: Int,
    val body: Map<String, Any?>,
    val retryAfterSeconds: Long? = null,
    val sentElapsed: Long? = null,
    val receivedElapsed: Long? = null,
) {
    override fun toString(): String = "CommercialWireReply(status=$status,body=REDACTED)"
}
