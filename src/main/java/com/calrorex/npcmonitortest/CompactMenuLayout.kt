/*
 * Sizes a compact menu in dp. Width is capped at 228. Height is a header, a gap, a close row and
 * three button rows, each scaled by font scale but never below its base, then capped to the
 * available height.
 */
package com.calrorex.npcmonitortest

object CompactMenuLayout {
    private const val MAX_WIDTH_DP = 228
    private const val HEADER_DP = 24
    private const val CLOSE_DP = 20
    private const val HEADER_GAP_DP = 8
    private const val BUTTON_DP = 52

    /**
     * Truncates instead of rounding: scale 1.3 gives 67, and scale 0.8 stays at 52.
     */
    fun rowHeight(fontScale: Float): Int = maxOf(BUTTON_DP, (BUTTON_DP * fontScale).toInt())

    fun size(widthDp: Float, heightDp: Float, fontScale: Float = 1f): Pair<Int, Int> {
        val width = minOf(MAX_WIDTH_DP, widthDp.toInt().coerceAtLeast(1))
        val scaledHeader = maxOf(HEADER_DP, (HEADER_DP * fontScale).toInt())
        val scaledClose = maxOf(CLOSE_DP, (CLOSE_DP * fontScale).toInt())
        val height = minOf(
            scaledHeader + HEADER_GAP_DP + scaledClose + rowHeight(fontScale) * 3,
            heightDp.toInt().coerceAtLeast(1)
        )
        return width to height
    }
}
