/*
 * Implements CommercialDeviceKeys by passing public key export and message signing unchanged to
 * the wrapped LicenseCrypto.
 */
package com.calrorex.npcmonitortest.license

internal class AndroidCommercialDeviceKeys(
    private val crypto: LicenseCrypto,
) : CommercialDeviceKeys {
    override fun publicKeyBase64(): String = crypto.publicKeyBase64()

    override fun signMessage(message: String): String = crypto.signMessage(message)
}
