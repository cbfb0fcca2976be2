/*
 * Values that StartValidation checks before a start. Each region edge must be a fraction in 0..1,
 * and the last four flags cover orientation and permissions.
 */
package com.calrorex.npcmonitortest

internal data class StartSnapshot(
    val license: Boolean, val configured: Boolean, val pointCount: Int, val keyPoint: Int, val pointsValid: Boolean,
    val outer: ScanRegion, val inner: ScanRegion, val innerEnabled: Boolean,
    val landscape: Boolean, val accessibility: Boolean, val overlay: Boolean, val capture: Boolean,
)
