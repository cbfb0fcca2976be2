/*
 * Source image size and the cut lists consumed by ux01SliceAxis and ux01SliceScale.
 */
package com.calrorex.npcmonitortest

internal data class Ux01SliceSpec(
    val width: Int,
    val height: Int,
    /** Six source-pixel boundaries: fixed, stretch, fixed, stretch, fixed. */
    val x: List<Int>,
    val y: List<Int>,
)
