/*
 * Sizes the start panel and formats a remaining duration.
 */
package com.calrorex.npcmonitortest

internal object StartUiGeometry {
    fun fit(width: Int, height: Int, density: Float): Pair<Int, Int> {
        // Width 1000, height 600 and density 2 give min(940, 376, 720) = 376, so the panel is 376
        // by 564.
        val panel = minOf(width * .94f, height * .94f / 1.5f, 360f * density).toInt().coerceAtLeast(1)
        return panel to (panel * 1.5f).toInt().coerceAtLeast(1)
    }

    fun remaining(millis: Long?): String {
        if (millis == null) return "Chưa có thời hạn"
        val minutes = millis.coerceAtLeast(0) / 60_000
        return "${minutes / 1_440} ngày ${(minutes / 60) % 24} giờ ${minutes % 60} phút"
    }
}
