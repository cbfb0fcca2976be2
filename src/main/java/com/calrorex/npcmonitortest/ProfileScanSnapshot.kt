/*
 * The scan settings a profile carries: its identity, the outer and inner scan regions, whether the inner
 * pass is enabled and whether the advanced scan speed is on. ProfileScanStorage validates and stores it.
 */
package com.calrorex.npcmonitortest

data class ProfileScanSnapshot(
    val identity: String,
    val outer: ScanRegion,
    val inner: ScanRegion,
    val enabled: Boolean,
    val advanced: Boolean,
)
