/*
 * Holds one native observation: active flag, count and running state.
 */
package com.calrorex.npcmonitortest.manager

internal data class NativeReportValues(val active: Boolean, val count: Int, val running: Boolean)
