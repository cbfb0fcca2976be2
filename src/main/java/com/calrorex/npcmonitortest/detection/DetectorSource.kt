/*
 * Tells which of the two detector passes produced a result.
 */
package com.calrorex.npcmonitortest.detection

enum class DetectorSource { OUTER, INNER }
