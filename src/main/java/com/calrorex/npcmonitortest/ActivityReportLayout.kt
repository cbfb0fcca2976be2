package com.calrorex.npcmonitortest

import kotlin.math.min

/**
 * Side length in pixels for the activity report image.
 */
object ActivityReportLayout {
    fun sidePixels(width: Int, height: Int, totalInset: Int, maximum: Int): Int {
        val side = (min(width, height) - totalInset.coerceAtLeast(0)).coerceAtLeast(1)
        return min(side, maximum.coerceAtLeast(1))
    }
}
