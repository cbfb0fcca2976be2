/*
 * Immutable pairing screen state: an optional mode, a message, and flags for the enabled actions,
 * all off by default.
 */
package com.calrorex.npcmonitortest.manager

internal data class ManagerPairingView(
    val mode: LinkMode?,
    val message: String,
    val canClaim: Boolean = false,
    val canComplete: Boolean = false,
    val canCancel: Boolean = false,
    val canUnlink: Boolean = false
)
