/*
 * Result of a CommercialCanary59 decision; snapshot stays null unless a snapshot copy was stored.
 */
package com.calrorex.npcmonitortest.license

internal data class Canary59Review(
    val refusal: Canary59Refusal,
    val lifecycle: Canary59Lifecycle,
    val pending: Canary59Pending,
    val snapshot: Canary58Snapshot? = null
)
