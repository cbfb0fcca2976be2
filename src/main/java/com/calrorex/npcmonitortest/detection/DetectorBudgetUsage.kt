/*
 * Records the counts consumed by one detection pass, nullable where a stage may not report.
 */
package com.calrorex.npcmonitortest.detection

data class DetectorBudgetUsage(
    val components: Int? = null,
    val localGroups: Int? = null,
    val contextGroups: Int? = null,
    val circleQueries: Int = 0,
    val work: Int = 0,
)
