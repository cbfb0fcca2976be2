/*
 * Axis-aligned box in doubles, with x,y as its smallest corner; edges and centers are derived,
 * never stored.
 */
package com.calrorex.npcmonitortest.detection

data class BossBox(
    val x: Double,
    val y: Double,
    val width: Double,
    val height: Double
) {
    val right: Double get() = x + width
    val bottom: Double get() = y + height
    val centerX: Double get() = x + width / 2.0
    val centerY: Double get() = y + height / 2.0

    /**
     * Example: (0,0,2,2) union (1,1,3,1) gives left 0, top 0, right 4, bottom 2, so (0,0,4,2).
     */
    fun union(other: BossBox): BossBox {
        val left = minOf(x, other.x)
        val top = minOf(y, other.y)
        return BossBox(
            x = left,
            y = top,
            width = maxOf(right, other.right) - left,
            height = maxOf(bottom, other.bottom) - top
        )
    }
}
