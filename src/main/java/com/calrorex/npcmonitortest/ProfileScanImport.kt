/*
 * What ProfileScanTransfer.prepare takes from a profile file: the scan snapshot to write as the
 * working configuration, the scans of the occupied profile slots by slot id and the template scans
 * by template id, each in the file's order.
 */
package com.calrorex.npcmonitortest

data class ProfileScanImport(
    val writeTrial: ProfileScanSnapshot,
    val profiles: Map<Int, ProfileScanSnapshot>,
    val templates: Map<Int, ProfileScanSnapshot>,
)
