/*
 * Immutable pair of a report session id and its generation number.
 */
package com.calrorex.npcmonitortest.manager

data class ReportMetadata(val reportSessionId: String, val generation: Long)
