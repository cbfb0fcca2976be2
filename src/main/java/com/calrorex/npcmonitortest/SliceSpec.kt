/*
 * Source image size and the cut lists consumed by sliceAxis and sliceScale.
 */
package com.calrorex.npcmonitortest

internal data class SliceSpec(
    val width: Int,
    val height: Int,
    /** Six source-pixel boundaries: fixed, stretch, fixed, stretch, fixed. */
    val x: List<Int>,
    val y: List<Int>,
)
