/*
 * Pairs a mean absolute pixel difference with the fraction of pixels that changed.
 */
package com.calrorex.npcmonitortest.manager

data class ManagerImageDifference(val mad: Double, val changedRatio: Double)
