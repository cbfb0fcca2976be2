/*
 * A scan region as ratios (0..1) of the display viewport: the outer region the detector scans and the
 * inner region inside it. centeredIn gives the default inner region, the same size as the working
 * profile's default inner region, centred in the outer one and never larger than it.
 */
package com.calrorex.npcmonitortest

import kotlin.math.min

data class ScanRegion(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    val width: Float get() = right - left
    val height: Float get() = bottom - top

    companion object {
        private const val INNER_SIZE = 0.20f

        fun centeredIn(outer: ScanRegion): ScanRegion {
            val halfWidth = min(INNER_SIZE, outer.width) / 2f
            val halfHeight = min(INNER_SIZE, outer.height) / 2f
            val centerX = (outer.left + outer.right) / 2f
            val centerY = (outer.top + outer.bottom) / 2f
            return ScanRegion(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
        }
    }
}
