/*
 * Fits the largest rectangle of the given aspect ratio inside a w by h area and centers it,
 * leaving equal bars on the long axis.
 */
package com.calrorex.npcmonitortest

object DisplayProjection {
    fun viewport(w: Float, h: Float, aspect: Float): DisplayViewport {
        require(w > 0f && h > 0f && aspect > 0f)
        val viewAspect = w / h
        val renderWidth: Float
        val renderHeight: Float
        // 1000x500 with aspect 1 gives height 500, width 500 and left 250.
        if (viewAspect >= aspect) {
            renderHeight = h
            renderWidth = aspect * h
        } else {
            renderWidth = w
            renderHeight = w / aspect
        }
        return DisplayViewport(
            left = (w - renderWidth) / 2f,
            top = (h - renderHeight) / 2f,
            width = renderWidth,
            height = renderHeight,
        )
    }
}
