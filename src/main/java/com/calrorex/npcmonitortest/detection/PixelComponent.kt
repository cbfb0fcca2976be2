/*
 * Pairs a BossBox with an integer pixel count as one immutable value.
 */
package com.calrorex.npcmonitortest.detection

data class PixelComponent(
    val box: BossBox,
    val pixels: Int,
)
