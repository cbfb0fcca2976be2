/*
 * Holds one snapshot of display size, rotation, density and system-bar insets, and derives window
 * clamping and capture sizes from it. frameKey, used by acceptsFrame, leaves out insets.
 */
package com.calrorex.npcmonitortest

import kotlin.math.roundToInt

data class DisplaySpace(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val densityDpi: Int,
    val insetLeft: Int = 0,
    val insetTop: Int = 0,
    val insetRight: Int = 0,
    val insetBottom: Int = 0,
) {
    init {
        require(width > 0 && height > 0 && densityDpi > 0)
        require(listOf(insetLeft, insetTop, insetRight, insetBottom).all { it >= 0 })
        require(insetLeft + insetRight < width && insetTop + insetBottom < height)
    }

    /**
     * 160 dpi gives 1.0.
     */
    val density: Float get() = densityDpi / 160f
    val landscape: Boolean get() = width >= height
    val frameKey: List<Int> get() = listOf(width, height, rotation, densityDpi)

    fun size(): Pair<Float, Float> = width.toFloat() to height.toFloat()

    fun clampWindow(x: Int, y: Int, w: Int, h: Int): Pair<Int, Int> {
        // coerceAtLeast stops coerceIn from throwing when the window is larger than the free area;
        // x then pins to insetLeft.
        val maxX = (width - insetRight - w).coerceAtLeast(insetLeft)
        val maxY = (height - insetBottom - h).coerceAtLeast(insetTop)
        return x.coerceIn(insetLeft, maxX) to y.coerceIn(insetTop, maxY)
    }

    fun captureSize(longSide: Int): Pair<Int, Int> {
        require(longSide > 0)
        // The long side maps to longSide: 1080x2400 with 1200 gives 540x1200.
        val scale = longSide.toDouble() / maxOf(width, height).toDouble()
        return (width * scale).roundToInt().coerceAtLeast(1) to
            (height * scale).roundToInt().coerceAtLeast(1)
    }

    fun acceptsFrame(captured: DisplaySpace?, imageWidth: Int, imageHeight: Int, longSide: Int): Boolean {
        // A null snapshot never matches.
        return captured?.frameKey == frameKey &&
            captureSize(longSide) == (imageWidth to imageHeight)
    }
}
