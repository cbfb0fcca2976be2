/*
 * Pure geometry helpers that lay out a five-segment sliced frame along one axis, pick a uniform
 * fit scale, size the hero gap and list tile start positions.
 */
package com.calrorex.npcmonitortest

import kotlin.math.abs

internal fun sliceAxis(cuts: List<Int>, target: Float, scale: Float): List<Float> {
    require(cuts.size == 6 && cuts.first() == 0 && cuts.zipWithNext().all { (a, b) -> b > a })
    require(target > 0f && target.isFinite() && scale > 0f && scale.isFinite())
    val fixed = (0..4 step 2).sumOf { cuts[it + 1] - cuts[it] }
    val stretch = (cuts[4] - cuts[3] + cuts[2] - cuts[1]).toFloat()
    val available = (target - fixed * scale).coerceAtLeast(0f)
    // Fixed segments grow by scale, and the two stretch segments share the remaining length in
    // proportion to their source size. For example, cuts 0,10,20,30,40,50 with target 200 and
    // scale 2 give fixed 30, stretch 20, available 140 and boundaries 0,20,90,110,180,200.
    return buildList {
        add(0f)
        repeat(5) { index ->
            val source = cuts[index + 1] - cuts[index]
            add(
                last() + if (index % 2 == 0) source * scale
                else source * available / stretch,
            )
        }
        // Pins the final boundary exactly to target, absorbing float rounding.
        this[5] = target
    }
}

internal fun sliceScale(spec: SliceSpec, width: Float, height: Float): Float =
    minOf(width / spec.width, height / spec.height)

internal fun artworkHeroGap(height: Float, fontScale: Float): Float = when {
    height < 600f || fontScale > 1.3f -> 8f
    height >= 700f -> (height * 0.34f).coerceAtMost(260f)
    else -> height * 0.24f
}

internal fun tilePositions(start: Float, end: Float, step: Float): List<Float> {
    require(step >= 1f && step.isFinite() && end >= start)
    return buildList { var x = start; while (x < end) { add(x); x += step } }
}
