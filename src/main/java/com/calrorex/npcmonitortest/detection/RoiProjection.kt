/*
 * Converts a ScanRegion, given as ratios of a viewport box, into a clamped pixel rectangle within
 * a scaled frame.
 */
package com.calrorex.npcmonitortest.detection

import com.calrorex.npcmonitortest.ScanRegion
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

object RoiProjection {
    /**
     * Maps a ratio-based [region] inside [viewport] to a pixel rectangle in a frame scaled by [scale].
     */
    fun project(
        region: ScanRegion,
        viewport: BossBox,
        frameWidth: Int,
        frameHeight: Int,
        scale: Double = 2.0,
    ): PixelRoi {
        // Throws IllegalArgumentException for a non-positive frame size or an empty viewport.
        require(frameWidth > 0 && frameHeight > 0 && viewport.width > 0.0 && viewport.height > 0.0)
        val frameMaxX = (frameWidth * scale).roundToInt()
        val frameMaxY = (frameHeight * scale).roundToInt()
        fun mapX(ratio: Float) = ((viewport.x + ratio * viewport.width) * scale).roundToInt()
        fun mapY(ratio: Float) = ((viewport.y + ratio * viewport.height) * scale).roundToInt()
        // Capping left at frameMaxX - 1 keeps left + 1 within frameMaxX, so the later coerceIn
        // range stays valid.
        val left = mapX(region.left).coerceIn(0, frameMaxX - 1)
        val top = mapY(region.top).coerceIn(0, frameMaxY - 1)
        // Right and bottom stay at least one pixel past left and top.
        val right = mapX(region.right).coerceIn(left + 1, frameMaxX)
        val bottom = mapY(region.bottom).coerceIn(top + 1, frameMaxY)
        // With frameWidth 100, scale 2, viewport x 10 and width 50, left 0.2 and right 0.8 give 40
        // and 100, so x 40 and width 60.
        return PixelRoi(left, top, right - left, bottom - top)
    }
}
