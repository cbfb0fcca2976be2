/*
 * Pure geometry helpers that take pixel sizes and density from the caller and never touch views.
 * iconLabelGroup centres an icon above a label. cornerBoxes returns the four corner squares of an
 * inset rounded frame, which Box.overlaps can test against other boxes. innerSize and cellWidth
 * never return less than one pixel.
 */
package com.calrorex.npcmonitortest

import kotlin.math.min

object CommercialUiMetrics {
    data class IconLabelGroup(
        val iconTop: Float,
        val textTop: Float,
        val totalHeight: Float
    )

    data class Box(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    ) {
        /**
         * The comparisons are strict, so boxes that only share an edge do not overlap.
         */
        fun overlaps(other: Box): Boolean =
            left < other.right && right > other.left && top < other.bottom && bottom > other.top
    }

    fun iconLabelGroup(
        height: Float,
        icon: Float,
        text: Float,
        desiredGap: Float
    ): IconLabelGroup {
        // The gap shrinks to fit. With height 40, icon 16, text 20 and desired gap 8, the gap is
        // 4, the group is 40 and top is 0. If icon plus text is taller than height, the gap is 0
        // and top is clamped to 0, so the group runs past the bottom.
        val gap = min(
            desiredGap,
            (height - icon - text).coerceAtLeast(0f)
        )
        val groupHeight = icon + gap + text
        val top = ((height - groupHeight) / 2f).coerceAtLeast(0f)
        return IconLabelGroup(
            iconTop = top,
            textTop = top + icon + gap,
            totalHeight = groupHeight
        )
    }

    fun cornerBoxes(
        width: Float,
        height: Float,
        density: Float,
        main: Boolean
    ): List<Box> {
        val inset = CommercialUiTokens.FRAME_INSET_DP * density
        val requestedRadius = (if (main) {
            CommercialUiTokens.CORNER_MAIN_DP
        } else {
            CommercialUiTokens.CORNER_POPUP_DP
        }) * density
        // The corner radius is limited so opposite corners cannot cross on small frames.
        val available = ((min(width, height) - inset * 2f) / 2f).coerceAtLeast(0f)
        // Example: a 30×100 px frame at density 1 gives inset 2 and available 13, so a main radius
        // of 18 shrinks to 13.
        val radius = min(requestedRadius, available)
        val right = width - inset
        val bottom = height - inset
        // Boxes come in the order top-left, top-right, bottom-right, bottom-left. Each is a
        // radius-sized square inside the inset.
        return listOf(
            Box(inset, inset, inset + radius, inset + radius),
            Box(right - radius, inset, right, inset + radius),
            Box(right - radius, bottom - radius, right, bottom),
            Box(inset, bottom - radius, inset + radius, bottom)
        )
    }

    /**
     * Extent 100 with paddings 60 and 50 gives 1, not -10.
     */
    fun innerSize(extent: Int, before: Int, after: Int): Int =
        (extent - before - after).coerceAtLeast(1)

    /**
     * Integer division drops the remainder: 100 px gives 33, and 2 px still gives 1.
     */
    fun cellWidth(availablePixels: Int): Int = (availablePixels / 3).coerceAtLeast(1)
}
