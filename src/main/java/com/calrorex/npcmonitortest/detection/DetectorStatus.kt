/*
 * Marks whether a detector pass finished or hit its work budget.
 */
package com.calrorex.npcmonitortest.detection

enum class DetectorStatus { EVALUATED, OVER_BUDGET }
