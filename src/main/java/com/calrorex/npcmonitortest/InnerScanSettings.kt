/*
 * The inner scan region's flat legacy keys: the four ratios as Float, coordinate space 4 and the
 * enabled flag. load reads the inner region from them, or centres the default one in the outer
 * region when they are absent; snapshot gives the keys with exactly the types SharedPreferences
 * hands back, so ProfileScanStorage.current can compare them with ==.
 */
package com.calrorex.npcmonitortest

object InnerScanSettings {
    private val keys = listOf(
        "inner_scan_left_ratio", "inner_scan_top_ratio", "inner_scan_right_ratio",
        "inner_scan_bottom_ratio"
    )
    const val VERSION = "inner_scan_coord_space_version"
    const val ENABLED = "inner_scan_enabled"

    fun load(values: Map<String, Any?>, outer: ScanRegion): ScanRegion {
        if (keys.none(values::containsKey)) return ScanRegion.centeredIn(outer)
        val ratios = keys.map { values[it] as? Float ?: error("Missing inner scan ratio") }
        return ScanRegion(ratios[0], ratios[1], ratios[2], ratios[3])
    }

    /** The outer region is not stored here; ProfileScanStorage.projection writes it under its own keys. */
    fun snapshot(inner: ScanRegion, outer: ScanRegion, enabled: Boolean): Map<String, Any> =
        linkedMapOf<String, Any>(VERSION to 4, ENABLED to enabled)
            .also { it += keys.zip(listOf(inner.left, inner.top, inner.right, inner.bottom)) }
}
