/*
 * Holds a point view's attach, layout and visibility flags, size, position and screen dimensions.
 */
package com.calrorex.npcmonitortest

data class PointViewGeometry(
    val attached: Boolean,
    val laidOut: Boolean,
    val shown: Boolean,
    val layoutRequested: Boolean,
    val width: Int,
    val height: Int,
    val left: Int,
    val top: Int,
    val screenWidth: Float,
    val screenHeight: Float
)
