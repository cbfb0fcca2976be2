/*
 * Pending-record status in a review; CommercialCanary59.request always reports NOT_READ.
 */
package com.calrorex.npcmonitortest.license

internal enum class Canary59Pending {
    NOT_READ,
    PRESENT,
    ABSENT,
    UNREADABLE
}
