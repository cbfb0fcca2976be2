/*
 * Immutable report session snapshot: id, detected boss count, active running milliseconds,
 * automation state.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerReportSnapshot(
    val reportSessionId: String,
    val detectedBossCount: Int,
    val activeRunningMs: Long,
    val automationState: ReportAutomationState
)
