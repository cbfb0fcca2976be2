/*
 * Result of a manager access check, with time limits, a retry delay and an epoch.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerAccess(
    val result: ManagerAccessResult,
    val anchor: ManagerTimeAnchor,
    val knownUntil: Long?,
    val validUntil: Long?,
    val nextCheck: Long?,
    val retryMs: Long,
    val epoch: Long,
    val enabled: Boolean
)
