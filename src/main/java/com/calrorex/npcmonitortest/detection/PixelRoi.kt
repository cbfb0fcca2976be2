/*
 * Holds an integer rectangle as origin x and y plus width and height.
 */
package com.calrorex.npcmonitortest.detection

data class PixelRoi(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
)
