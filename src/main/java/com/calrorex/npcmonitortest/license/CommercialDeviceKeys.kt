/*
 * Abstracts a device key: it exposes the Base64 public key and signs string messages.
 */
package com.calrorex.npcmonitortest.license

interface CommercialDeviceKeys {
    fun publicKeyBase64(): String
    fun signMessage(message: String): String
}
