/*
 * Plain value holder for a top offset, a height limit and a bottom clearance.
 */
package com.calrorex.npcmonitortest

data class StartupActionsGeometry(
    val top: Float,
    val maxHeight: Float,
    val bottomClearance: Float,
)
