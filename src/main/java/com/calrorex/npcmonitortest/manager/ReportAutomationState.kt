/*
 * Two-value enum for whether report automation is running or paused.
 */
package com.calrorex.npcmonitortest.manager

enum class ReportAutomationState { RUNNING, PAUSED }
